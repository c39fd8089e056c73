// The host stand-in's reading of multipart/form-data request bodies into request parameters and parts.
package host;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.Part;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;

final class Multipart implements Part {

    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private String name;
    private String fileName;
    private String contentType;
    private byte[] content;

    static List<Multipart> parse(String contentType, byte[] body) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<Multipart> parts = new ArrayList<>();
        for (String chunk : text.split(Pattern.quote(boundary))) {
            int headersEnd = chunk.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            Multipart part = new Multipart();
            for (String header : chunk.substring(0, headersEnd).trim().split("\r\n")) {
                String lower = header.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    Matcher m = ATTRIBUTE.matcher(header);
                    while (m.find()) {
                        if ("name".equals(m.group(1))) {
                            part.name = m.group(2);
                        } else if ("filename".equals(m.group(1))) {
                            part.fileName = m.group(2);
                        }
                    }
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            String data = chunk.substring(headersEnd + 4);
            if (data.endsWith("\r\n")) {
                data = data.substring(0, data.length() - 2);
            }
            part.content = data.getBytes(StandardCharsets.ISO_8859_1);
            if (part.name != null) {
                parts.add(part);
            }
        }
        return parts;
    }

    void addTo(MockSlingHttpServletRequest request) {
        if (fileName == null) {
            request.addRequestParameter(name, new String(content, StandardCharsets.UTF_8));
        } else {
            request.addRequestParameter(name, content, contentType, fileName);
        }
        request.addPart(this);
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSubmittedFileName() {
        return fileName;
    }

    @Override
    public long getSize() {
        return content.length;
    }

    @Override
    public void write(String fileName) throws java.io.IOException {
        java.nio.file.Files.write(java.nio.file.Path.of(fileName), content);
    }

    @Override
    public void delete() {
    }

    @Override
    public String getHeader(String header) {
        return "content-type".equalsIgnoreCase(header) ? contentType : null;
    }

    @Override
    public Collection<String> getHeaders(String header) {
        String value = getHeader(header);
        return value == null ? List.of() : List.of(value);
    }

    @Override
    public Collection<String> getHeaderNames() {
        return contentType == null ? List.of() : List.of("Content-Type");
    }
}
