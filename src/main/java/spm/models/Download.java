/*
 * Holds a file with its display name, extension and thumbnail colour, each filled in by its
 * setter.
 */
package spm.models;

import java.io.File;

// A downloaded file; sorting puts the newest first.
public class Download implements Comparable<Download> {
    private File f;
    private String file_name;
    private String extension;
    private String path;
    private String thumb_color;

    public File getF() {
        return f;
    }

    public void setF(File f) {
        this.f = f;
    }

    public File getFile() {
        return f;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumb_color() {
        return thumb_color;
    }

    public void setThumb_color(String thumb_color) {
        this.thumb_color = thumb_color;
    }

    @Override
    public int compareTo(Download other) {
        // The arguments are swapped to sort newest first: if this file was modified at 2000 and
        // the other at 1000, Long.compare(1000, 2000) is -1, so this one comes first.
        return Long.compare(other.f.lastModified(), f.lastModified());
    }
}
