/*
 * A subject entry of the drawer menu: the shown name and the category whose selected flag marks
 * it.
 */
package spm.models;

public class MenuSubject {
    private Cat cat;
    private String subject_name;

    public Cat getCat() {
        return cat;
    }

    public void setCat(Cat cat) {
        this.cat = cat;
    }

    public String getSubject_name() {
        return subject_name;
    }

    public void setSubject_name(String subject_name) {
        this.subject_name = subject_name;
    }
}
