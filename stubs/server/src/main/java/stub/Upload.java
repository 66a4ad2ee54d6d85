// Part of the stand-in for the app's backend, written from the client's calls: one file part of a multipart request.
package stub;

public class Upload {
    public final String field, filename, mime;
    public final byte[] data;

    public Upload(String field, String filename, String mime, byte[] data) {
        this.field = field;
        this.filename = filename;
        this.mime = mime;
        this.data = data;
    }
}
