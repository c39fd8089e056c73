package com.adobe.fmdita.variables.service;

import com.adobe.fmdita.common.UrlUtil;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.variables.dto.AddModifyRequestDto;
import com.adobe.fmdita.variables.dto.AddModifyVariableRequestDto;
import com.adobe.fmdita.variables.dto.DeleteVariablesRequestDto;
import com.adobe.fmdita.variables.dto.SpecificVariableDelete;
import com.adobe.fmdita.variables.dto.Variable;
import com.adobe.fmdita.variables.dto.VariableSet;
import com.adobe.fmdita.variables.dto.Variables;
import com.adobe.fmdita.visitors.NodeVisitor;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.html.HTMLParser;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

@Component(service = UserVariablesService.class)
public class UserVariablesService {

    /**
     * Fetch user defined variables from repo
     * @param session
     * @param requestDto
     * @return Map of variablesets
     * @throws JAXBException 
     * @throws RepositoryException
     * @throws SAXException 
     */
    public Map<String, Map<String, String>> getVariables(Session session, Map<String, String[]> requestDto) throws JAXBException, RepositoryException, SAXException {
        // Each call reads and parses the stored XML again; a missing file throws GuidesException
        // from getFileNode.
        Variables variables = this.getVariablesFromXml(session);
        Map<String, Map<String, String>> userDefinedVariablesMap = this.getUserDefinedVariablesMap(variables);
        String[] userDefinedVariableSetNames = requestDto.get("data");
        // With no "data" parameter, or an empty one, every set is returned.
        if (userDefinedVariableSetNames == null || userDefinedVariableSetNames.length == 0) {
            return userDefinedVariablesMap;
        }
        // filter userDefinedVariablesMap to only include the variable sets requested
        Map<String, Map<String, String>> result = new HashMap<>();
        for (int i = 0; i < userDefinedVariableSetNames.length; i++) {
            String userDefinedVariableSetName = userDefinedVariableSetNames[i];
            // One unknown name fails the whole request instead of being left out; repeated names
            // collapse into one key.
            if (!userDefinedVariablesMap.containsKey(userDefinedVariableSetName)) {
                throw new GuidesException("User-defined variable set not found");
            }
            result.put(userDefinedVariableSetName, userDefinedVariablesMap.get(userDefinedVariableSetName));
        }
        return result;
    }

    /**
     * Add or modify user defined variables in the repo
     * @param session
     * @param requestDto
     * @return Map of updated variable sets
     * @throws JAXBException 
     * @throws SAXException 
     * @throws RepositoryException 
     */
    public Map<String, Map<String, String>> addModifyVariables(Session session, AddModifyRequestDto requestDto) throws JAXBException, SAXException, RepositoryException {
        // Entries are applied in order to one in-memory copy, so a later entry for the same set
        // and name overrides an earlier one.
        Variables variables = getVariablesFromXml(session);
        List<AddModifyVariableRequestDto> variablesArray = requestDto.getVariables();
        for (AddModifyVariableRequestDto variableObject : variablesArray) {
            // An invalid entry throws before saveFile, so none of the earlier entries in the
            // request are written.
            if (!variableObject.validate()) {
                throw new GuidesException("Invalid request data");
            }
            String variableName = variableObject.getVariableName();
            String userDefinedVariableSetName = variableObject.getUserDefinedVariableSetName();
            String variableValue = variableObject.getVariableValue();
            // The set is created even when the entry has no variable name, which is how an empty
            // set gets added.
            VariableSet variableSet = getOrCreateVariableSet(userDefinedVariableSetName, variables);
            if (variableName != null) {
                addOrModifyVariable(variableName, variableValue, variableSet);
            } 
        }
        saveFile(variables, session);
        return getUserDefinedVariablesMap(variables);
    }

    /**
     * Delete variables from repo
     * @param session
     * @param requestDto
     * @return Map of updated variable sets
     * @throws RepositoryException
     * @throws JAXBException
     * @throws SAXException
     */
    public Map<String, Map<String, String>> deleteVariables(Session session, DeleteVariablesRequestDto requestDto) throws RepositoryException, JAXBException, SAXException {
        // Checked before the file is read, so a bad request touches nothing.
        if (!requestDto.validate()) {
            throw new GuidesException("Invalid request data");
        }
        Variables variables = getVariablesFromXml(session);
        // Whole sets go first, then names removed from all sets, then specific pairs; a pair
        // inside a set that was already deleted is skipped without error.
        deleteUserDefinedVariableSets(requestDto, variables);
        deleteGlobalVariables(requestDto, variables);
        deleteSpecificVariables(requestDto, variables);
        // All three kinds of deletion are written in one save.
        saveFile(variables, session);
        return getUserDefinedVariablesMap(variables);
    }

    /**
     * Delete user defined variable sets from the repo
     * @param requestDto
     * @param variables
     */
    void deleteUserDefinedVariableSets(DeleteVariablesRequestDto requestDto, Variables variables) {
        List<String> userDefinedVariableSets = requestDto.getUserDefinedVariableSets();
        for (String userDefinedVariableSetName : userDefinedVariableSets) {
            variables.deleteVariableSet(userDefinedVariableSetName);
        }
    }

    /**
     * Delete global variables from the repo
     * @param requestDto
     * @param variables
     */
    void deleteGlobalVariables(DeleteVariablesRequestDto requestDto, Variables variables) {
        List<String> globalVariables = requestDto.getGlobalVariables();
        for (String globalVariable : globalVariables) {
            variables.deleteVariableFromAllVariableSets(globalVariable);
        }
    }

    /**
     * Delete specific variables from the repo
     * @param requestDto
     * @param variables
     */
    void deleteSpecificVariables(DeleteVariablesRequestDto requestDto, Variables variables) {
        List<SpecificVariableDelete> specificVariables = requestDto.getSpecificVariables();
        for (SpecificVariableDelete specificVariable : specificVariables) {
            String variableName = specificVariable.getVariableName();
            String setName = specificVariable.getSetName();
            variables.deleteVariableFromSpecificVariableSet(setName, variableName);
        }
    }

    /**
     * Get Map of user defined variable sets
     * @param variables
     * @return Map of user defined variables
     */
    private Map<String, Map<String, String>> getUserDefinedVariablesMap(Variables variables) {
        // Sets with the same id collapse into the last one, and repeated variable ids within a set
        // keep the last content.
        Map<String, Map<String, String>> variableMap = new HashMap<>();
        for (VariableSet variableSet : variables.getVariableSets()) {
            String variableSetName = variableSet.getId();
            Map<String, String> variableSetMap = new HashMap<>();
            for (Variable variable : variableSet.getVariables()) {
                variableSetMap.put(variable.getId(), variable.getContent());
            }
            variableMap.put(variableSetName, variableSetMap);   
        }
        return variableMap;
    }

    /**
     * Get or create a variable set
     * @param userDefinedVariableSetName
     * @param variables
     * @return VariableSet
     */
    private VariableSet getOrCreateVariableSet(String userDefinedVariableSetName, Variables variables) {
        VariableSet variableSet = variables.findVariableSet(userDefinedVariableSetName);
        if (variableSet == null) {
            variableSet = new VariableSet();
            variableSet.setId(userDefinedVariableSetName);
            variables.addVariableSet(variableSet);
        }
        return variableSet;
    }

    /**
     * Add or Modify the variable in the variableSet
     * @param variableName
     * @param variableValue
     * @param variableSet
     */
    private void addOrModifyVariable(String variableName, String variableValue, VariableSet variableSet) {
        // Only the first variable with the name is updated; a new one goes to the end of the set.
        Variable existingVariable = variableSet.findVariable(variableName);
            if (existingVariable != null) {
                existingVariable.setContent(variableValue);
            } else {
                Variable variable = new Variable();
                variable.setId(variableName).setContent(variableValue);
                variableSet.addVariable(variable);
            }
    }

    /**
     * Fixed repository path of the single variables file shared by every call.
     */
    private String getPath() {
        return "/var/dxml/variables/variables.xml";
    }

    /**
     * First get the node using path
     * Then get the content node of the file
     * @param path
     * @param session
     * @return Node
     */
    private Node getFileNode(String path, Session session) {
        // Any repository error, not just a missing node, comes back as the same not-found
        // GuidesException.
        Node node;
        try {
            node = session.getNode(path);
            node = node.getNode("jcr:content");
        } catch (RepositoryException e) {
            throw new GuidesException("User-defined variables file does not exists");
        }
        return node;
    }

    /**
     * Get Variables object from the repo
     * @param session
     * @return Variables
     * @throws JAXBException
     * @throws RepositoryException
     * @throws SAXException
     */
    public Variables getVariablesFromXml(Session session) throws JAXBException, RepositoryException, SAXException{

        Node fileNode = getFileNode(getPath(), session);

        // A new JAXB context is built on each read.
        JAXBContext context = JAXBContext.newInstance(Variables.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return unmarshaller.unmarshal(getSAXSource(fileNode), Variables.class).getValue();
    }

    /**
     * Cleaning XML taken from repo by excluding xml declaration to supress unmarshalling errors
     * @param fileNode
     * @return Source
     * @throws SAXException
     * @throws RepositoryException
     */
    private Source getSAXSource(Node fileNode) throws SAXException, RepositoryException {
        // The stream comes from the jcr:data binary of the file's content node.
        Binary binaryContent = fileNode.getProperty("jcr:data").getBinary();


        //To supress unmarshalling errors created by removal of xml declaration from
        //the xml file
         XMLFilter xmlFilter= new XMLFilterImpl(){
            // This flag starts false and nothing sets it true, so every startDocument event is
            // passed on.
            private boolean skipDeclaration=false;
            @Override
            public void startDocument() throws SAXException {
                if (skipDeclaration) {
                    // skip the message
                    skipDeclaration=false;
                }
                else {
                    super.startDocument();
                }
            }                        
        };
        xmlFilter.setParent(getXMLReader());
        //Reader to parse xml file
        InputSource inputSource = new InputSource(binaryContent.getStream());
        return new SAXSource(xmlFilter, inputSource);
    }


    /**
     * Check the below features before loading a external dtd
     * @return XMLReader
     * @throws SAXException
     */
    private XMLReader getXMLReader() throws SAXException {
        // Namespace handling is off, and DTD loading, validation and external entities are turned
        // off before parsing the stored XML.
        XMLReader xmlReader =
            XMLReaderFactory.createXMLReader();
        xmlReader.setFeature("http://xml.org/sax/features/namespaces",false);
        xmlReader.setFeature("http://xml.org/sax/features/validation",false);   
        xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",false);
        xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return xmlReader;
    }
    /**
     * Save Variables object to the repo
     * @param variables
     * @param session
     * @throws RepositoryException
     * @throws JAXBException
     */
    public void saveFile(Variables variables, Session session) throws RepositoryException, JAXBException {
        // 1. Initialize JAXB.
        JAXBContext context = JAXBContext.newInstance(Variables.class);

        Node fileNode = getFileNode(getPath(), session);

        // 2. Initialize marshaller / serializer
        Marshaller marshaller = context.createMarshaller();
        // Output is indented, so the stored file changes layout after the first save.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        // 3. Marshall xml file
        StringWriter xmlStringWriter = new StringWriter();
		marshaller.marshal(variables, xmlStringWriter);
        String xmlString = xmlStringWriter.toString();

        // 4. Save file
        fileNode.setProperty("jcr:data", xmlString);
        // Saves the whole session, so other pending changes in it are saved too.
        session.save();
    }
    
    /**
     * Writes the XML to the local disk only; nothing is saved to the repository.
     */
    public void saveXmlFile(String filePath, Variables variables, Session session) throws RepositoryException, JAXBException {
        // 1. Initialize JAXB.
        JAXBContext context = JAXBContext.newInstance(Variables.class);
        // 2. Initialize marshaller / serializer
        Marshaller marshaller = context.createMarshaller();
        // 3. Marshall xml file
        File file = new File(filePath);
		marshaller.marshal(variables, file);
    }


    /**
     * Uses the OSGi service when one is registered, otherwise a new instance; the class keeps no
     * state, so either works the same.
     */
    public static UserVariablesService getInstance() {
        UserVariablesService userVariablesService = OSGIServiceUtil.getService(UserVariablesService.class, UserVariablesService.class);
        if(userVariablesService == null) {
            userVariablesService = new UserVariablesService();
        }
        return userVariablesService;
    }


    /**
     * Copies user defined variables and its dependencies to disk .
     * @param variablesetDiskFolderPath path to copy variableset file on disk .
     * @param projectContentFolderPath path to copy dependencies .
     * @param session AEM session.
     */
    public void copyVariableSetFile(String variablesetDiskFolderPath, String projectContentFolderPath,Logger log, Session session) throws IOException, SAXException, JAXBException, RepositoryException {
        Variables variables = getVariablesFromXml(session);
        for(VariableSet variableSet: variables.getVariableSets()) {
            for(Variable variable: variableSet.getVariables()) {
                // Rewrites link attributes in each variable's content in place before the file is
                // written, so the disk copy points at the relocated dependencies.
                Map<String, String> variableDependencies = this.computeVariableDependenciesMapAndModifyVaribale(variable, projectContentFolderPath);
                this.copyDependencies(variableDependencies, log, session);
            }
        }
        // The target folder is wiped every time, so files left from an earlier export are gone.
        deleteAndCreateFolderPath(variablesetDiskFolderPath);
        // The file is always named Default.var inside the folder.
        String variableSetFilePath = FilenameUtils.concat(variablesetDiskFolderPath,"Default.var");
        this.saveXmlFile(variableSetFilePath,variables, session);
    }

    /**
     * @param folderPath Delete a folder and its contents if it exists .
     * @param folderPath Create that folder .
     */
    private void deleteAndCreateFolderPath(String folderPath) throws IOException {
        File folder = new File(folderPath);
        if(folder.exists()) {
            FileUtils.deleteDirectory(folder);
        }
        folder.mkdirs();
    }

    /**
     * Copies dependencies to disk from complete path to relative path.
     * @param modifiedDependencyMap containg complete path and new relative path dependencies
     * @param session AEM session.
     */
    public void copyDependencies(Map<String,String> modifiedDependencyMap, Logger log, Session session) throws IOException, RepositoryException {
        // Each key is a repository path and its value the disk destination; a failed copy is
        // logged and skipped so one missing file does not stop the export.
        for(Map.Entry<String,String> entry: modifiedDependencyMap.entrySet()) {
            String source = entry.getKey();
            String destination = entry.getValue();
            try {
                com.adobe.fmdita.common.FileUtils.copyFileToDisk(source,session.getNode(source), destination);
            } catch(Exception e) {
                log.error("Failed to copy dependency '{}', does not exist", source, e);
            }
        }
    }
    
    /**
     * Modifies dependencies paths to be relative to a folder and returns a map of its complete and modified path.
     * @param variable contains content with relative links
     * @param projectContentFolderPath path specifying the folder to be converted
     * @return modifiedDependencyMap containg complete path and new relative path dependencies
     */
    public Map<String, String> computeVariableDependenciesMapAndModifyVaribale(Variable variable, String projectContentFolderPath) {
        // accumulate child nodes from given root node
        NodeVisitor dependencyVisitor = new NodeVisitor();
        HTMLParser parser = HTMLParser.getInstance();
        // The content is parsed as HTML, and after the rewrite the body's HTML becomes the new
        // content, which may normalise markup even when no link changes.
        Document document = parser.loadFromString(variable.getContent());

        Map<String, String> modifiedDependencyMap = new HashMap<>();
        // Returning true keeps the walk going into every child.
        dependencyVisitor.visit(document.body(), child -> {
            String linkAttribute = parser.getLinkAttribute(child).orElse(null);
            if (linkAttribute != null) {
                this.modifyNodeAttribute(child, linkAttribute, modifiedDependencyMap, projectContentFolderPath);
            }
            return true;
        });// traverse whole tree
      variable.setContent(document.body().html());

      return modifiedDependencyMap;
    }
    
    /**
     * @param node Takes in html node element .
     * @param attribute The attribute that needs to be modified .
     * @param modifiedDependencyMap containing absolute source and new relative source .
     * @param projectContentFolderPath new directory containing relative dependencies .
     */
    private void modifyNodeAttribute(Element node, String attribute, Map<String, String> modifiedDependencyMap, String projectContentFolderPath) {
      String dependencyPath = node.attr(attribute);
      // Only absolute links are moved. For example "/content/a.png" under "/out" becomes
      // "/out/content/a.png"; relative links are left as they are.
      if (UrlUtil.isAbsolute(dependencyPath)) {
          dependencyPath = dependencyPath.substring(1); //removing '/' so that file.separater does not take effect 
          String newDependency = FilenameUtils.concat(projectContentFolderPath, dependencyPath); 
          // Keyed by the original link, so the same link used twice is copied once.
          modifiedDependencyMap.put(node.attr(attribute), newDependency);
          node.attr(attribute, newDependency);
      }                
    }
}
