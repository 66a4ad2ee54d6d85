// Part of the stand-in for the app's backend, written from the client's calls: a business error (status + Chinese message).
package stub;

public class Fail extends Exception {
    public final int status;

    public Fail(int status, String message) {
        super(message);
        this.status = status;
    }
}
