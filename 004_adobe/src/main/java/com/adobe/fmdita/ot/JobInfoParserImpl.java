/*
 * Parses a DITA-OT job file into a JobInfo using a fresh JobInfoParseHelper for each call. The
 * whole file is read into memory and then parsed by a namespace-aware SAX parser. The parent
 * directory of the file is recorded as the post-processing directory. It returns null on SAX or
 * parser configuration errors, while read failures surface as IOException.
 */
package com.adobe.fmdita.ot;

import com.adobe.aem.guides.common.SAXParserProvider;
import com.adobe.fmdita.ot.service.JobInfoParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.xml.sax.SAXException;

@Component
@Service
public class JobInfoParserImpl implements JobInfoParser {
    
    @Override
    public JobInfo parseJobInfo(String filePath) throws IOException {        
        JobInfoParseHelper parseHelper = null;
        SAXParserFactory parserFactory = null;
        SAXParser parser = null;
        parseHelper = new JobInfoParseHelper();       
        // The file is fully read before parsing, so no file handle stays open while SAX runs.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(Files.readAllBytes(Paths.get(filePath)))) {            
            parserFactory = SAXParserProvider.newInstance();
            // The helper switches on localName, which SAX may leave empty when the parser is not
            // namespace-aware.
            parserFactory.setNamespaceAware(true);
            parser = parserFactory.newSAXParser();
            parser.parse(bais, parseHelper);
            
        } catch (SAXException e) {
            // Callers must handle a null result for malformed XML.
            return null;
        } catch (ParserConfigurationException e) {
            return null;
        }       
                        
        JobInfo jobInfo = parseHelper.getJobInfo();
        // A bare relative name such as "job.xml" has no parent, so getParent() returns null and
        // this line throws NullPointerException.
        jobInfo.setPostProcessDir(Paths.get(filePath).getParent().toString());
        
        return jobInfo;
    }

}
