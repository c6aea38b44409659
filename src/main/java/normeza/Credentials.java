/*
 * Pairs a username with a password; getData fills the password with a hex digest.
 */
package normeza;

public class Credentials {

    public String username;
    public String password;

}
