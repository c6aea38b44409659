/*
 * Holds one project from the server's list. The constructor uses the id as the name and "USD" for
 * currency and htmlchar until parsed values replace them.
 */
package normeza;

public class MoneyProject {

    public String name;
    public double balance;
    public String currency;
    public String htmlchar;
    public String ID;

    public MoneyProject(String id) {

        this.name = id;
        this.balance = 0;
        this.currency = "USD";
        this.htmlchar = "USD";
        this.ID = id;

    }

}
