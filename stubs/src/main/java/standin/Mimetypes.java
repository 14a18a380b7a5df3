/* Stand-in for Alfresco Content Services' mimetype service: hands on to Apache Tika. */
package standin;

import java.io.IOException;
import java.io.InputStream;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.MimetypeService;
import org.apache.tika.Tika;
import org.apache.tika.mime.MimeTypes;

public class Mimetypes implements MimetypeService {
    private final Tika tika = new Tika();

    /** Detected from the content, and from the file name where there is no content. */
    @Override
    public String guessMimetype(String filename, ContentReader reader) {
        if (reader == null) {
            return filename == null ? MimeTypes.OCTET_STREAM : tika.detect(filename);
        }
        try (InputStream in = reader.getContentInputStream()) {
            return tika.detect(in, filename);
        } catch (IOException e) {
            throw new AlfrescoRuntimeException("Can't read content", e);
        }
    }
}
