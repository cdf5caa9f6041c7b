/*
 * Builds a multipart entity with one part of each kind through HttpMultipartBody's chained
 * builder, serialises it, and checks that each part's header and content strings appear in the
 * order the parts were added.
 */
package lorlatia.commons.http.client

import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.HttpEntity
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class HttpMultipartBodyTest {

    @TempDir
    File dir

    @Test
    void writesEachPartInOrder() {
        File file = new File(dir, 'notes.txt')
        file.text = 'file body'
        // The accented text checks that the text part is encoded as the UTF-8 it declares, and the
        // map checks compact JSON rendering.
        HttpEntity entity = HttpMultipartBody.create()
                .addText('note', 'héllo')
                .addJson('meta', [id: 7, tags: ['a']])
                .addFile('upload', file, ContentType.TEXT_PLAIN)
                .addBytes('blob', [1, 2, 3] as byte[], 'data.bin')
                .build()
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        entity.writeTo(out)
        String body = out.toString('UTF-8')

        assertTrue(entity.contentType.startsWith('multipart/form-data;'))
        List<String> expected = [
                'name="note"', 'text/plain; charset=UTF-8', 'héllo',
                'name="meta"', 'application/json; charset=UTF-8', '{"id":7,"tags":["a"]}',
                'name="upload"; filename="notes.txt"', 'text/plain', 'file body',
                'name="blob"; filename="data.bin"', 'application/octet-stream', '\u0001\u0002\u0003']
        // Each search starts after the previous match, so the strings must occur in this order,
        // which enforces the part order as well as each part's contents.
        int at = 0
        expected.each {
            int found = body.indexOf(it, at)
            assertTrue(found >= 0, "'${it}' missing after position ${at} in:\n${body}")
            at = found + it.length()
        }
    }
}
