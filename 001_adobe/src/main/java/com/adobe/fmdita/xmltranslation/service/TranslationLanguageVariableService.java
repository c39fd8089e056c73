/*
 * Reads and writes per-language variable files stored as JSON in the repository, and combines
 * shipped defaults with user overrides. Defaults come from files under
 * /libs/fmdita/translation/lngvar and overrides from files under /var/dxml/translation/lngvar.
 * Each file is named after a language code with the extension lngvar and holds
 * {"variables":{name:{"value":...}}}. Read paths locate a file by its standardized code, parse it
 * into LanguageVariable objects and, for merged views, overlay custom entries on defaults. Write
 * paths create or rewrite the override file in the session, or remove it, and leave the changes
 * pending until the session is saved.
 */
package com.adobe.fmdita.xmltranslation.service;

import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.xmltranslation.dto.LanguageVariable;
import com.adobe.fmdita.xmltranslation.dto.LanguageVariableGetType;
import com.adobe.fmdita.xmltranslation.dto.LanguageVariablesDumpDto;
import com.adobe.fmdita.xmltranslation.dto.request.LanguageVariableApiDto;
import com.adobe.fmdita.xmltranslation.dto.response.SupportedLanguageDto;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi component that also publishes itself through a static accessor for callers that cannot
 * receive it by injection.
 */
@Component(
        service = { TranslationLanguageVariableService.class },
        property = { "service.description=Translation language variable service", "service.vendor=Adobe" })
public class TranslationLanguageVariableService {

    private final Logger logger = LoggerFactory.getLogger(TranslationLanguageVariableService.class);

    // Set only by activate, so getInstance returns null until the component has been activated.
    private static TranslationLanguageVariableService instance = null;

    private static final String VARIABLES = "variables";

    // Injected by OSGi and used only to list the languages the platform supports when filtering.
    @Reference
    private TranslationUtils translationUtils;

    @Activate
    protected void activate(ComponentContext ctx) {
        instance = this;
    }

    public static TranslationLanguageVariableService getInstance() {
        return instance;
    }

    // Reads the shipped defaults, so each returned variable has its default value set rather than
    // its custom one.
    public Map<String, LanguageVariable> getAllSystemLanguageVariables(Session session, String languageCode) throws RepositoryException {
        return getLanguageFileVariablesInsideFolder(session, languageCode, "/libs/fmdita/translation/lngvar", true);
    }

    // Returns the first child whose extension is lngvar and whose base name standardizes to the
    // same code, so "fr_FR.lngvar" matches a request for "fr-fr". Children are scanned in
    // repository order, and a missing folder or a missing file both give an empty result.
    private Optional<Node> findLanguageFileNodeInsideAFolder(Session session, String languageCode, String folderPath)
            throws RepositoryException {
        if (!session.nodeExists(folderPath)) {
            logger.error("Language variable folder: {} not found!", folderPath);
            return Optional.empty();
        }
        NodeIterator ni = session.getNode(folderPath).getNodes();
        while (ni.hasNext()) {
            Node lngVarNode = ni.nextNode();
            if (isFileNameMatchingLanguageCode(lngVarNode.getName(), languageCode)) {
                return Optional.of(lngVarNode);
            }
        }
        logger.warn("No matching file for language code : {} found inside {}", languageCode, folderPath);
        return Optional.empty();
    }

    // A missing folder or file gives a new empty mutable map rather than an error, so callers can
    // merge or add entries without a null check.
    private Map<String, LanguageVariable> getLanguageFileVariablesInsideFolder(Session session, String languageCode, String folderPath,
            boolean isDefault) throws RepositoryException {
        Optional<Node> customLngvarNode = findLanguageFileNodeInsideAFolder(session, languageCode, folderPath);
        return customLngvarNode.map(node -> getVariableMapFromNode(node, isDefault)).orElseGet(HashMap::new);
    }

    public Map<String, LanguageVariable> getAllCustomLanguageVariables(Session session, String languageCode) throws RepositoryException {
        return getLanguageFileVariablesInsideFolder(session, languageCode, "/var/dxml/translation/lngvar", false);
    }

    // Builds the merged view on the custom map. Names present in both maps are combined through
    // LanguageVariable.merge, and names present only in defaults are then added as they are. For
    // example, a custom {a} and a default {a,b} give a combined a plus the default b.
    public Map<String, LanguageVariable> getAllMergedLanguageVariables(Session session, String languageCode) throws RepositoryException {
        Map<String, LanguageVariable> defaultVariables = getAllSystemLanguageVariables(session, languageCode);
        Map<String, LanguageVariable> customVariables = getAllCustomLanguageVariables(session, languageCode);
        // Replacing the value of an existing key while iterating keySet does not change the map's
        // structure, so the loop does not trigger a concurrent modification failure.
        for (String cusLngVarName : customVariables.keySet()) {
            if (defaultVariables.containsKey(cusLngVarName)) {
                customVariables.put(cusLngVarName, customVariables.get(cusLngVarName).merge(defaultVariables.get(cusLngVarName)));
            }
        }
        // putIfAbsent keeps the custom or merged entry for shared names and adds only names that
        // exist solely in the defaults.
        for (String defaultVarName : defaultVariables.keySet()) {
            customVariables.putIfAbsent(defaultVarName, defaultVariables.get(defaultVarName));
        }

        return customVariables;
    }

    // Any read, parse or runtime failure, such as a missing jcr:content node or an empty file that
    // parses to null, is logged and returns the entries collected so far instead of propagating.
    private Map<String, LanguageVariable> getVariableMapFromNode(Node lngVarNode, boolean isDefault) {
        Map<String, LanguageVariable> results = new HashMap<>();
        // The stream comes from the nt:file's jcr:content/jcr:data binary and is closed by
        // try-with-resources.
        try (InputStream lngVarIS = lngVarNode.getNode("jcr:content").getProperty("jcr:data").getBinary().getStream()) {
            Reader inputSteamReader = new InputStreamReader(lngVarIS, StandardCharsets.UTF_8);
            JsonObject root = PublishUtils.gson.fromJson(inputSteamReader, JsonObject.class);

            // A file without a variables object is valid and contributes no entries.
            if (!root.has(VARIABLES)) {
                return results;
            }

            JsonObject variables = root.getAsJsonObject(VARIABLES);

            for (String varName : variables.keySet()) {
                addLanguageVariableToResultSet(isDefault, results, variables, varName);
            }
        } catch (RepositoryException | IOException | RuntimeException ex) {
            logger.error("Error while getting language variables from node : {}", lngVarNode, ex);
        }
        return results;
    }

    // isDefault decides whether the JSON value goes into the default slot or the custom slot of
    // the new LanguageVariable. That slot is what merge and getValue later distinguish.
    private void addLanguageVariableToResultSet(boolean isDefault, Map<String, LanguageVariable> results, JsonObject variables,
            String varName) {
        // An entry that is not an object or has no value is logged and skipped, so one bad
        // variable does not drop the rest of the file.
        try {
            JsonObject variable = variables.get(varName).getAsJsonObject();
            LanguageVariable lv = new LanguageVariable(varName);
            if (isDefault) {
                lv.setDefaultValue(variable.get("value").getAsString());
            } else {
                lv.setCustomValue(variable.get("value").getAsString());
            }
            results.put(lv.getName(), lv);
        } catch (RuntimeException ex) {
            logger.error("Error while parsing variable : {}", varName, ex);
        }
    }

    // Reads the whole file, edits its variables object in memory, then writes the full JSON back
    // as a new binary. If the file has no variables object, no variables are added, but the file
    // is still rewritten from the parsed tree.
    private void addVariablesToLanguageFile(Session session, String languageFilePath, List<LanguageVariable> variables)
            throws RepositoryException, IOException {
        JsonObject root;
        try (InputStream lngVarIS = session.getNode(languageFilePath).getNode("jcr:content").getProperty("jcr:data")
                .getBinary().getStream()) {
            Reader inputSteamReader = new InputStreamReader(lngVarIS, StandardCharsets.UTF_8);
            root = PublishUtils.gson.fromJson(inputSteamReader, JsonObject.class);

            if (root.has(VARIABLES)) {
                JsonObject variablesJsonObject = root.getAsJsonObject(VARIABLES);
                // A non-empty list replaces all existing variables; an empty one leaves them untouched
                if (!variables.isEmpty()) {
                    // The names are copied into a separate set first, because removing keys while
                    // iterating the live keySet would fail.
                    Set<String> pastVarNamesSet = new HashSet<>(variablesJsonObject.keySet());
                    for (String varName : pastVarNamesSet) {
                        variablesJsonObject.remove(varName);
                    }
                }

                for (LanguageVariable lv : variables) {
                    // Entries without a name are skipped, because they would produce an empty JSON
                    // key.
                    if (StringUtils.isEmpty(lv.getName())) {
                        logger.warn("Variable with empty name encountered while adding to the language file!");
                        continue;
                    }
                    JsonObject newVarJO = new JsonObject();
                    newVarJO.add("value", new JsonPrimitive(lv.getCustomValue()));
                    variablesJsonObject.add(lv.getName(), newVarJO);
                }
            }
        }
        // The write happens after the try block, so the input stream is already closed before the
        // property is replaced.
        updateNodeBinary(session, languageFilePath, PublishUtils.gson.toJson(root));
    }

    // Replaces jcr:data with a UTF-8 binary of the given text. The node must already have a
    // jcr:content child, which addNewLngvarFileNode creates for new files.
    private void updateNodeBinary(Session session, String languageFilePath, String json) throws RepositoryException {
        ValueFactory factory = session.getValueFactory();
        Binary binary = factory.createBinary(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        Value value = factory.createValue(binary);
        session.getNode(languageFilePath).getNode("jcr:content").setProperty("jcr:data", value);
    }

    // The extension is checked first, so other files in the folder never match even if their base
    // name equals the code.
    private boolean isFileNameMatchingLanguageCode(String fileName, String languageCode) {
        if (!FilenameUtils.getExtension(fileName).equals("lngvar")) {
            return false;
        }

        fileName = FilenameUtils.getBaseName(fileName);

        return standardizeLangCode(fileName).equals(standardizeLangCode(languageCode));
    }

    // Applies all updates before any deletions. A code listed both under variables and under
    // deleteLanguages is therefore written and then removed. Either part may be null and is then
    // skipped.
    public void processLanguageVariablePostPayload(Session session, LanguageVariableApiDto languageVariableApiDTO)
            throws RepositoryException, IOException {
        if (languageVariableApiDTO.getVariables() != null) {
            for (String langCode : languageVariableApiDTO.getVariables().keySet()) {
                updateLanguageVariablesInLangCode(session, langCode, languageVariableApiDTO.getVariables().get(langCode));
            }
        }

        if (languageVariableApiDTO.getDeleteLanguages() != null) {
            for (String langCode : languageVariableApiDTO.getDeleteLanguages()) {
                deleteLanguageFile(session, langCode);
            }
        }
    }

    // Only override files are deleted, so the defaults under /libs stay in place. A missing file
    // is logged and ignored rather than treated as an error.
    private void deleteLanguageFile(Session session, String languageCode) throws RepositoryException {
        Optional<Node> languageFileNodeOptional = findLanguageFileNodeInsideAFolder(session, languageCode, "/var/dxml/translation/lngvar");
        if (!languageFileNodeOptional.isPresent()) {
            logger.error("The lng var file trying to delete is not present! : {}", languageCode);
            return;
        }

        languageFileNodeOptional.get().remove();
    }

    // Creates the override file on first use, then rewrites its variables with the supplied list.
    private void updateLanguageVariablesInLangCode(Session session, String languageCode, List<LanguageVariable> variables)
            throws RepositoryException, IOException {
        Optional<Node> languageFileNodeOptional = findLanguageFileNodeInsideAFolder(session, languageCode, "/var/dxml/translation/lngvar");
        Node languageFileNode;
        if (languageFileNodeOptional.isPresent()) {
            languageFileNode = languageFileNodeOptional.get();
        } else {
            languageFileNode = addNewLngvarFileNode(session, languageCode, "/var/dxml/translation/lngvar");
        }

        addVariablesToLanguageFile(session, languageFileNode.getPath(), variables);
    }

    private Node addNewLngvarFileNode(Session session, String languageCode, String folderPath) throws RepositoryException {
        // A slash or backslash would let the code address a path outside the folder, so such codes
        // are rejected before any node is created.
        if (languageCode.contains("/") || languageCode.contains("\\")) {
            throw new RepositoryException("Invalid language code: " + languageCode);
        }
        String newFileName = languageCode + "." + "lngvar";

        // Builds the standard nt:file/jcr:content structure, which the binary write on the next
        // step relies on.
        session.getNode(folderPath).addNode(newFileName, "nt:file").addNode("jcr:content", "nt:resource");

        // Seeds the file with an empty variables object, so addVariablesToLanguageFile finds the
        // key and can add entries.
        updateNodeBinary(session, folderPath + "/" + newFileName, "{\"language\":\"" + languageCode + "\",\"variables\":{}}");

        return session.getNode(folderPath + "/" + newFileName);
    }

    // Returns standardized codes, so "pt_BR.lngvar" is listed as "pt-br". A missing folder yields
    // an empty list.
    public List<String> getAllLangCodeInLngvarFolder(Session session, String folderPath) throws RepositoryException {
        List<String> results = new ArrayList<>();
        if (!session.nodeExists(folderPath)) {
            logger.error("Language variable folder: {} not found!", folderPath);
            return results;
        }
        NodeIterator ni = session.getNode(folderPath).getNodes();

        while (ni.hasNext()) {
            Node lngVarNode = ni.nextNode();
            if (FilenameUtils.getExtension(lngVarNode.getName()).equals("lngvar")) {
                results.add(standardizeLangCode(FilenameUtils.getBaseName(lngVarNode.getName())));
            }
        }
        return results;
    }

    // Lowercases and turns underscores into hyphens, so "en_US", "EN-us" and "en-us" all compare
    // equal.
    public String standardizeLangCode(String langCode) {
        return langCode.toLowerCase().replaceAll("_", "-");
    }

    // Codes from both folders are concatenated without removing duplicates. A code present in both
    // is merged twice, and the second pass only overwrites the same values. Any failure is logged
    // and the partly filled DTO is still returned.
    public LanguageVariablesDumpDto getAllLanguageVariablesUnionDumpDto(Session session) {
        LanguageVariablesDumpDto languageVariablesDumpDto = new LanguageVariablesDumpDto();
        try {
            languageVariablesDumpDto.setVariables(new HashMap<>());
            List<String> validLangCodesAll = new ArrayList<>();
            validLangCodesAll.addAll(getAllLangCodeInLngvarFolder(session, "/var/dxml/translation/lngvar"));
            validLangCodesAll.addAll(getAllLangCodeInLngvarFolder(session, "/libs/fmdita/translation/lngvar"));

            for (String langCode : validLangCodesAll) {
                Map<String, LanguageVariable> variablesMapOfSingleLanguage = getAllMergedLanguageVariables(session, langCode);

                languageVariablesDumpDto.getVariables().putIfAbsent(langCode, new HashMap<>());

                for (String varName : variablesMapOfSingleLanguage.keySet()) {
                    // getValue is the single value the merged LanguageVariable exposes, which is
                    // what the dump records per name.
                    languageVariablesDumpDto.getVariables().get(langCode).put(varName, variablesMapOfSingleLanguage.get(varName).getValue());
                }
            }
        } catch (Exception ex) {
            logger.error("Error while getting union JSON of all language variables in system.", ex);
        }
        return languageVariablesDumpDto;
    }

    // Keeps only the platform-supported languages whose standardized code has a lngvar file in the
    // given folder. Both sides are standardized before comparison, so "de_DE" matches
    // "de-de.lngvar".
    public List<SupportedLanguageDto> getFilteredSupportedLanguages(Session session, String folderPath)
            throws RepositoryException, TranslationException {
        List<String> presentLangCodes = getAllLangCodeInLngvarFolder(session, folderPath);
        List<SupportedLanguageDto> supportedLanguageDtoList = translationUtils.getAllAemSupportedLanguages();
        return supportedLanguageDtoList.stream()
                .filter(supportedLanguageDto -> presentLangCodes.contains(standardizeLangCode(supportedLanguageDto.getLangCode())))
                .collect(Collectors.toList());
    }

    // Splits a comma-separated list such as "en, fr_FR" into codes, and rejects empty input before
    // any lookup.
    public LanguageVariableApiDto getLanguageVariable(Session session, String langCodeCSV, String type)
            throws DxmlInvalidResourceException, RepositoryException, IOException {
        if (!StringUtils.isEmpty(langCodeCSV) && !StringUtils.isEmpty(type)) {
            return getLanguageVariable(session, langCodeCSV.split(","), type);
        } else {
            throw new DxmlInvalidResourceException("Empty input fields");
        }
    }

    // Only the first code is checked for emptiness, so later empty entries are looked up and
    // return empty lists. The type must resolve through LanguageVariableGetType.fromValue, or the
    // request is rejected.
    public LanguageVariableApiDto getLanguageVariable(Session session, String[] langCodes, String type)
            throws DxmlInvalidResourceException, RepositoryException, IOException {
        if (langCodes.length == 0 || StringUtils.isEmpty(langCodes[0]) || StringUtils.isEmpty(type)) {
            throw new DxmlInvalidResourceException("Empty input fields");
        }

        if (LanguageVariableGetType.fromValue(type) == null) {
            throw new DxmlInvalidResourceException("Invalid type");
        }

        LanguageVariableApiDto languageVariableApiDto = new LanguageVariableApiDto();
        languageVariableApiDto.setVariables(new HashMap<>());
        for (String langCode : langCodes) {
            // Codes are trimmed but not standardized, so the response keys keep the caller's
            // spelling, while the file lookup still matches through standardization.
            langCode = langCode.trim();
            Map<String, LanguageVariable> langVarMap = new HashMap<>();
            // A type that resolves to none of the three branches leaves the map empty, so that
            // code maps to an empty list.
            if (LanguageVariableGetType.SYSTEM.equals(LanguageVariableGetType.fromValue(type))) {
                langVarMap = getAllSystemLanguageVariables(session, langCode);
            } else if (LanguageVariableGetType.MERGED.equals(LanguageVariableGetType.fromValue(type))) {
                langVarMap = getAllMergedLanguageVariables(session, langCode);
            } else if (LanguageVariableGetType.CUSTOM.equals(LanguageVariableGetType.fromValue(type))) {
                langVarMap = getAllCustomLanguageVariables(session, langCode);
            }
            languageVariableApiDto.getVariables().put(langCode, new ArrayList<>(langVarMap.values()));
        }

        return languageVariableApiDto;
    }
}
