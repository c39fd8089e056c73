/*
 * An OSGi component that exposes the XML Editor settings through XmlEditorConfigService. Each
 * @Property constant declares a setting key with its default, label and description for the
 * component configuration. activate copies each key's value from the property map into a
 * ComponentBase. It then logs in as a service user and upgrades the snippets stored at the
 * configured snippets path. getConfig and getValues read from that ComponentBase, so they reflect
 * the most recent activation.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ComponentBase;
import com.adobe.fmdita.service.XmlEditorConfigService;

import java.util.Arrays;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import lombok.SneakyThrows;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;

@Component(immediate = true,
        metatype = true)
@Service
@Properties({
        @Property(name = "service.description", value = "Xml Editor Configuration Manager"),
        @Property(name = "service.vendor", value = "Example Vendor"),
        @Property(name = "process.label", value = "Xml Editor Configuration Manager")
})
public class XmlEditorConfig implements XmlEditorConfigService {

    // These key strings are what callers pass to getConfig. This one and the other public keys can
    // also be referenced from other classes.
    @Property(
            boolValue = false,
            label = "Disable Edit Without Checkout",
            description = "Disable allowing a user to edit a file without checking it out")
    public static final String EDIT_CHECKOUT =
            "xmleditor.autocheckout";

    @Property(
        boolValue = false,
        label = "Show Open in FrameMaker Button",
        description = "Show open in FrameMaker, default is disabled"
    )
    private static final String OPEN_IN_FRAME_SHOW =
    "xmleditor.openinframebuttonshow";

    @Property(
        boolValue = false,
        label = "Using FrameMaker Version 2022 Update 3 or later",
        description = "Select this option if using FrameMaker 2022 Update 3 or later. default is disabled"
    )
    private static final String OPEN_IN_FRAME_2022_OR_ABOVE =
    "xmleditor.openinframe2022above";


    // propertyPrivate keeps this key out of the editable configuration form. activate reads its
    // value to find where snippets are stored.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
            label="Snippets Config Path",
            propertyPrivate = true,
            description = "Snippets Config Path."
    )
    private static final String SNIPPETS_CONFIG_PATH =
            "xmleditor.snippetspath";

    @Property(
        boolValue = false,
        label = "Ask for Check-In on Close",
        description = "If this option is enabled, the user will be asked if they would like to check-in files when they close the editor, which are checked out by them, default is disabled"
    )
    private static final String CHECKIN_OPTION =
    "xmleditor.checkin";

    @Property(
        boolValue = false,
        label = "Ask for New Version on Close",
        description = "If this option is enabled, the user will be asked if they would like to save the file as a new version when they close the editor, which have dirty version, default is disabled"
    )
    private static final String SAVE_NEW_VERSION =
    "xmleditor.savenewversion";

    @Property(
        boolValue = false,
        label = "Open DITA Topic/Map in same tab",
        description = "Open DITA Topic/Map in same tab for editing, default is disabled"
    )
    private static final String OPEN_IN_SAME_TAB =
    "xmleditor.openinsametab";

    @Property(
            boolValue = false,
            label = "Auto Save",
            description = "Enable auto save in the XML Editor")
    private static final String AUTOSAVE_EDITOR =
            "xmleditor.autosave";

    @Property(
        boolValue = true,
        label = "Enable UUIDs",
        description = "Edit using UUID instead of path in the XML Editor"
    )
    private static final String ENABLE_UUIDS =
    "xmleditor.uuid";

    @Property(
        boolValue = true,
        label = "Enable Replace All",
        description = "Allow users to replace all occurrences of text in repository"
    )
    public static final String ENABLE_REPLACE_ALL =
    "xmleditor.replaceall";

    // The default is 60, in seconds as the description states.
    @Property(
            intValue = 60,
            label = "Auto Save Interval",
            description = "Specify time interval in seconds for auto save in the XML Editor")
    private static final String AUTOSAVE_EDITOR_TIMER =
            "xmleditor.autosaveinterval";


    // The default threshold is 5 references in a map template.
    @Property(
            intValue = 5,
            label = "Async DITA Map creation",
            description = "Specify min number of references in a Map template for which the DITA Map creation is async operation")
    public static final String MAX_DEPENDENCIES =
            "xmleditor.asyncmapcreation";

    @Property(
            boolValue = true,
            label = "Prevent Deletion of Checked Out Files",
            description = "If this option is enabled, checked out files cannot be deleted.")
    private static final String PREVENT_CHECKEDOUT_CONTENT_DELETION =
            "xmleditor.preventcheckedoutcontentdeletion";

    // The default is a comma-separated list of element names, stored as a single string.
    @Property(
        value= "topic, section, table, simpletable, fig, image, ul, ol",
        label = "Auto generate Ids for elment tags",
        description = "Id for specified element tags will be auto generated while authoring the content"
    )
    private static final String SPECIFIED_CLASSES =
    "xmleditor.classes";

    // The default pattern holds the ${elementName} and ${id} placeholders as literal text.
    @Property(
        value = "${elementName}_${id}",
        label = "Pattern for generating Ids",
        description = "The generated Ids will follow the specified pattern scheme"
    )
    private static final String PATTERN_FOR_ID = 
    "xmleditor.pattern";

    @Property(
        boolValue = false,
        label = "Use UUID based system filenames",
        description = "Autofill filenames when creating new files"
    )
    private static final String CREATE_UNIQUE_FILENAMES = 
    "xmleditor.uniquefilenames";

    @Property(
        boolValue = false,
        label = "Show edit in Oxygen option",
        description = "Edit in Oxygen option will be shown in editor"
    )
    private static final String EDIT_IN_OXYGEN_OPTION = 
    "xmleditor.editinoxygen";

    @Property(
        boolValue = false,
        label = "Ignore Oxygen Autocheckout Setting",
        description = "Enabling this setting will ignore the Oxygen connector \"auto check-out file when opened\" setting.\nBy default this setting will be disabled, i.e oxygen connector setting will not be ignored."
    )
    private static final String OXYGEN_IGNORE_AUTOCHECKOUT_SETTINGS = 
    "xmleditor.editinoxygen.ignoresettings";

    @Reference
    protected SlingRepository repository;
// Shared store of setting values, filled by activate and read by getConfig and getValues.
ComponentBase base = new ComponentBase();

    /**
     * Reads the XML Editor configuration and upgrades the stored snippets
     * @param properties List of properties
     */
    @Activate
    @SneakyThrows
    protected void activate(Map<String, Object> properties) {
        // Only OPEN_IN_SAME_TAB and CREATE_UNIQUE_FILENAMES are passed to init. Both are still set
        // again below like every other key.
        base.init(Arrays.asList(
                XmlEditorConfig.OPEN_IN_SAME_TAB,
                XmlEditorConfig.CREATE_UNIQUE_FILENAMES
        ));
        // properties.get returns null for a key absent from the map, and that null is passed to
        // setValue unchanged.
        base.setValue(XmlEditorConfig.EDIT_CHECKOUT, properties.get(XmlEditorConfig.EDIT_CHECKOUT));
        base.setValue(XmlEditorConfig.OPEN_IN_FRAME_SHOW, properties.get(XmlEditorConfig.OPEN_IN_FRAME_SHOW));
        base.setValue(XmlEditorConfig.SNIPPETS_CONFIG_PATH, properties.get(XmlEditorConfig.SNIPPETS_CONFIG_PATH));
        base.setValue(XmlEditorConfig.CHECKIN_OPTION, properties.get(XmlEditorConfig.CHECKIN_OPTION));
        base.setValue(XmlEditorConfig.SAVE_NEW_VERSION, properties.get(XmlEditorConfig.SAVE_NEW_VERSION));
        base.setValue(XmlEditorConfig.OPEN_IN_SAME_TAB, properties.get(XmlEditorConfig.OPEN_IN_SAME_TAB));
        base.setValue(XmlEditorConfig.AUTOSAVE_EDITOR, properties.get(XmlEditorConfig.AUTOSAVE_EDITOR));
        base.setValue(XmlEditorConfig.AUTOSAVE_EDITOR_TIMER, properties.get(XmlEditorConfig.AUTOSAVE_EDITOR_TIMER));
        base.setValue(XmlEditorConfig.MAX_DEPENDENCIES, properties.get(XmlEditorConfig.MAX_DEPENDENCIES));
        base.setValue(XmlEditorConfig.PREVENT_CHECKEDOUT_CONTENT_DELETION, properties.get(XmlEditorConfig.PREVENT_CHECKEDOUT_CONTENT_DELETION));
        base.setValue(XmlEditorConfig.SPECIFIED_CLASSES, properties.get(XmlEditorConfig.SPECIFIED_CLASSES));
        base.setValue(XmlEditorConfig.PATTERN_FOR_ID, properties.get(XmlEditorConfig.PATTERN_FOR_ID));
        base.setValue(XmlEditorConfig.ENABLE_UUIDS, properties.get(XmlEditorConfig.ENABLE_UUIDS));
        base.setValue(XmlEditorConfig.ENABLE_REPLACE_ALL, properties.get(XmlEditorConfig.ENABLE_REPLACE_ALL));
        base.setValue(XmlEditorConfig.CREATE_UNIQUE_FILENAMES, properties.get(XmlEditorConfig.CREATE_UNIQUE_FILENAMES));
        base.setValue(XmlEditorConfig.EDIT_IN_OXYGEN_OPTION, properties.get(XmlEditorConfig.EDIT_IN_OXYGEN_OPTION));
        base.setValue(XmlEditorConfig.OXYGEN_IGNORE_AUTOCHECKOUT_SETTINGS, properties.get(XmlEditorConfig.OXYGEN_IGNORE_AUTOCHECKOUT_SETTINGS));
        base.setValue(XmlEditorConfig.OPEN_IN_FRAME_2022_OR_ABOVE, properties.get(XmlEditorConfig.OPEN_IN_FRAME_2022_OR_ABOVE));

        // Upgrade old snippets
        Session session = null;
        // try-with-resources closes the service-user state whether or not the upgrade succeeds.
        // Only RepositoryException is caught, so any other exception leaves activate, and
        // @SneakyThrows lets checked ones escape without a throws clause.
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            session = loggedInState.getSession();
            // This must run after the setValue calls above, since it reads the snippets path back
            // from base. A stored value that is not a String throws ClassCastException here.
            String snippetsPath = (String) this.getConfig(XmlEditorConfig.SNIPPETS_CONFIG_PATH);
            XmlEditorSnippets xmlEditorSnippets = new XmlEditorSnippets();
            xmlEditorSnippets.checkForUpgradingSnippets(session, snippetsPath);
            // save runs only if the upgrade returned normally. A RepositoryException thrown before
            // it skips the save.
            session.save();
        } catch (RepositoryException ex) {
            // The failure is logged through XmlEditorConfigManager's static logger and swallowed,
            // so activation still completes with the settings already stored.
            XmlEditorConfigManager.log.warn("Error: in updating snippets json file", ex);
        }
    }

    /**
     * Get configuration based on given key
     * @param key To filter out what configuration user wants to extract
     *
     * @return the configured value
     */
    @Override
    public Object getConfig(String key) {
        // Returns whatever activate stored under the key, read from the shared ComponentBase.
        return base.getConfig(key);
    }

    public Map<String, Object> getValues() {
        // Returns the values held by base; what the map contains is decided by ComponentBase.
        return base.getValues();
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // The field is cleared only when the same instance is unbound, so a newer binding survives
        // a late unbind of the old one.
        if (this.repository == repository) {
            this.repository = null;
        }
    }
}
