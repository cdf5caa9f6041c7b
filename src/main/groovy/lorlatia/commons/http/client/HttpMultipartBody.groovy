/*
 * Assembles a multipart HTTP request body as an Apache HttpClient 5 entity through a fluent
 * builder. create() returns an instance wrapping one MultipartEntityBuilder. Each add method
 * appends a named part and returns the same instance for chaining. build() turns the parts added
 * so far into an HttpEntity. Text and JSON parts are tagged UTF-8.
 */
package lorlatia.commons.http.client

import groovy.json.JsonOutput
import java.nio.charset.Charset
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.HttpEntity

class HttpMultipartBody {

    private final MultipartEntityBuilder builder

    private HttpMultipartBody () {
        this.builder = MultipartEntityBuilder.create()
        // Strict mode and UTF-8 are set once here, before any part is added.
        this.builder.setMode(HttpMultipartMode.STRICT)
        this.builder.setCharset(Charset.forName("UTF-8"))
    }

    public static HttpMultipartBody create() {
        return new HttpMultipartBody ()
    }

    /**
     * Adds a plain text part to the multipart request.
     */
    public HttpMultipartBody addText(String name, String value) {
        // A null or empty value becomes an empty string, so the part is still sent; for example,
        // addText("note", null) yields a part named note with no content.
        String safeValue = value ?: ""
        builder.addTextBody(name, safeValue, ContentType.TEXT_PLAIN.withCharset("UTF-8"))
        return this
    }

    /**
     * Adds a JSON part to the multipart request.
     */
    public HttpMultipartBody addJson(String name, Object value) {
        try {
            String json = JsonOutput.toJson(value)
            builder.addTextBody(name, json, ContentType.APPLICATION_JSON.withCharset("UTF-8"))
        } catch (Exception ex) {
            // Conversion failures are rethrown naming the value's class, using the cause's message
            // when the exception's own message is null or empty.
            String message = ex.getMessage()
            if (message == null || message.isEmpty()) {
                message = ex.getCause().getMessage()
            }
            throw new Exception("Body of type '${value.getClass()}' is not supported: ${message}")
        }

        return this
    }

    /**
     * Adds a binary file part to the multipart request.
     */
    public HttpMultipartBody addFile(String name, File file, ContentType contentType = ContentType.DEFAULT_BINARY) {
        // The part's filename is taken from the file's own name.
        builder.addBinaryBody(name, file, contentType, file.getName())
        return this
    }

    /**
     * Adds a binary part from raw bytes with an explicit filename.
     */
    public HttpMultipartBody addBytes(String name, byte[] data, String filename, ContentType contentType = ContentType.DEFAULT_BINARY) {
        builder.addBinaryBody(name, data, contentType, filename)
        return this
    }

    /**
     * Builds the final HttpEntity.
     */
    public HttpEntity build() {
        // Parts appear in the entity in the order they were added.
        return builder.build()
    }
}
