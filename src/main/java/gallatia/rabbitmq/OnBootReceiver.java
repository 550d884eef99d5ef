/*
 * Broadcast receiver whose onReceive takes no action on any intent delivered to it.
 */
package gallatia.rabbitmq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
    }
}
