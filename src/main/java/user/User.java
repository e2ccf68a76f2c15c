/*
 * Holds one user's profile as a plain mutable record: an integer ID and eight string fields, with
 * sex, birthdate and language kept as unparsed strings. The constructor passes every argument
 * through its setter, so a check added to a setter later would also apply at construction.
 * toString joins the fields with ", " for logging.
 */
package user;

public class User {

    private int ID;
    private String firstname;
    private String lastname;
    private String email;
    private String sex;
    private String birthdate;
    private String language;
    private String image;
    private String facebook_id;

    /**
     * Every parameter after the ID is a String, so swapping two of them, for example firstname and
     * lastname, still compiles and stores each value in the wrong field.
     */
    public User (	int v_ID,
                     String v_firstname,
                     String v_lastname,
                     String v_email,
                     String v_sex,
                     String v_birthdate,
                     String v_language,
                     String v_image,
                     String v_facebook_id
                ) {

        setID (v_ID);
        setFirstname (v_firstname);
        setLastname (v_lastname);
        setEmail (v_email);
        setSex (v_sex);
        setBirthdate (v_birthdate);
        setLanguage (v_language);
        setImage (v_image);
        setFacebookID (v_facebook_id);
    }

    public int getID() {
        return (this.ID);
    }

    public void setID(int v_ID) {
        this.ID = v_ID;
    }

    public String getFirstname() {
        return (firstname);
    }

    public void setFirstname(String v_firstname) {
        this.firstname = v_firstname;
    }

    public String getLastname() {
        return (lastname);
    }

    public void setLastname(String v_lastname) {
        this.lastname = v_lastname;
    }

    public String getEmail() {
        return (email);
    }

    public void setEmail(String v_email) {
        this.email = v_email;
    }

    public String getSex() {
        return (sex);
    }

    public void setSex(String v_sex) {
        this.sex = v_sex;
    }

    public String getBirthdate() {
        return (birthdate);
    }

    public void setBirthdate(String v_birthdate) {
        this.birthdate = v_birthdate;
    }

    public String getLanguage() {
        return (language);
    }

    public void setLanguage(String v_language) {
        this.language = v_language;
    }

    public String getImage() {
        return (image);
    }

    public void setImage(String v_image) {
        this.image = v_image;
    }

    public String getFacebookID() {
        return (facebook_id);
    }

    public void setFacebookID(String v_facebook_id) {
        this.facebook_id = v_facebook_id;
    }


    /**
     * Joins ID, first and last name, email, sex, birthdate, language and facebook_id with ", ".
     * The image field is left out, and a null field prints as "null", for example "7, Ana, null,
     * ...".
     */
    @Override
    public String toString(){
        return (	ID + ", " +
                firstname + ", " +
                lastname + ", " +
                email + ", " +
                sex + ", " +
                birthdate + ", " +
                language + ", " +
                facebook_id);
    }
}
