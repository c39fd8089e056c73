package com.adobe.fmdita.rest;

/**
 * The Enum Operation. This is used to differentiate between
 * types of GET operations
 */
public enum Operation {

    /** The review operation. */
    REVIEW,
    /** The approval operation. */
    APPROVAL,
    /** The responsivehtml5 operation. */
    RESPONSIVEHTML5,
    /** The comments operation. */
    COMMENTS,
    /** The search operation. */
    SEARCH,
    /** The updatemetadata operation. */
    UPDATEMETADATA,
    /** The addcomment operation. */
    ADDCOMMENT,
    /** The addreply operation. */
    ADDREPLY,
    /**
     * Constant names are matched against request strings with Operation.valueOf after
     * upper-casing; TopicPublish does this with its operation parameter. Renaming or removing a
     * constant therefore changes which request values are accepted.
     */
    COMMENTSTATUSCHANGE,
    /** The reviewstatus operation. */
    REVIEWSTATUS,

    /** The approvaldone operation. */
    APPROVALDONE,

    /** The reviewdone operation. */
    REVIEWDONE,

    /** The search_ex operation. */
    SEARCH_EX,

    /** The generate ot. */
    GENERATE_OT,

    /** The ditamap_keys operation. */
    DITAMAP_KEYS,

    /** The testop operation. */
    TESTOP,

    /** The topicforcomment operation. */
    TOPICFORCOMMENT,

    /** The topiccurrentversion operation. */
    TOPICCURRENTVERSION,

    /** The lastapprovedversion operation. */
    LASTAPPROVEDTOPICVERSION,

    /** COMMENT DETAILS for lastModifiedTime operation. */
    LASTMODIFIEDTIMECOMMENTS,

    /** GET REVIEW Data for selected topic operation. */
    GETREVIEWDATA,

    /** GET APPROVAL Data for selected topic operation. */
    GETAPPROVALDATA,

    /** GET INCREMENTAL PUBLISH DATA for selected topic operation. */
    INCREMENTALPUBLISH,

    /** SET REVIEW Data for selected topic operation. */
    SETREVIEWDATA,

    /** The approval status operation. */
    APPROVALSTATUS,

    /** SET APPROVAL Data for selected topic operation. */
    SETAPPROVALDATA,

    /** save output preset operation. */
    SAVEOUTPUT,

    /** get output preset operation. */
    GETOUTPUT,

    /** fetch all output presets GetAllOutputs. */
    GETALLOUTPUTS,

    /**
     * fetch the output preset marked as default for this user get default
     * template.
     */
    GETDEFAULTTEMPLATE,

    /**
     * if output with same name exists, throw error else create new output
     * preset and return create output.
     */
    CREATEOUTPUT,

    /** delete the specified output preset from template. */
    DELETEOUTPUT,

    /** generate output for the provided settings generate output. */
    GENERATEOUTPUT,

    /** generate PDF for single topic. */
    GENERATETOPICPDF,

    /** UPDATEDITAMAPREPORTS. */
    UPDATEDITAMAPREPORTS,

    /** download zip. */
    DOWNLOADZIP,

    /** publish beacon call. */
    PUBLISHBEACON,

    /** topic publish beacon call. */
    TOPICPUBLISHBEACON,

    /** get a list of FMPS presets. */
    GETFMPSPRESETS,

    /** restart review operation. */
    RESTARTREVIEW,

    /** download topic pdf. */
    DOWNLOADTOPICPDF,

    /** get all attributes of particular topic. */
    GETTOPICDATA,

    /** The get version data. */
    GETVERSIONDATA,

    /** The get hierarchy. */
    GETHIERARCHY,

    /** The save baseline. */
    SAVEBASELINE,

    /** The get baseline. */
    GETBASELINE,

    /** The get all baselines. */
    GETALLBASELINES,

    /** The create baseline. */
    CREATEBASELINE,

    /** The remove baseline. */
    REMOVEBASELINE,

    /** The get new baseline for overwrite. */
    GETNEWBASELINE,

    /** The get a list of all baselines. */
    GETBASELINELIST,

    /** The save cp. */
    SAVECP,

    /** The get cp. */
    GETCP,
    /** The get all cps. */
    GETALLCPS,
    /** The create cp. */
    CREATECP,
    /** The remove cp. */
    REMOVECP,
    /** The get a list of all ContentProjects. */
    GETCPLIST,

    /** The checkin. */
    CHECKIN,

    /** The checkout. */
    CHECKOUT,

    /** The get preview data. */
    VERSIONPREVIEW,

    /** The get doc state. */
    GETDOCSTATE,

    /** The get doc state for many topics. */
    GETDOCSTATEFORMANY,

    /** The set doc state. */
    SETDOCSTATE,

    /** The UPDATEPRESETs. */
    UPDATEPRESETS,

    /** Attribute Mapping. */
    ADDATTRIBUTEMAP,

    /** Get Attribute Mapping. */
    GETATTRIBUTEMAP,

    /** Delete Attribute Mapping. */
    DELETEATTRIBUTEMAPS,

    /** Delete Attribute Mapping tags. */
    DELETEATTRIBUTEMAPTAGS,

    /** The get review map topics. */
    GETREVIEWMAPTOPICS,

    /** The get version labels for filters. */
    GETVERSIONLABELS,

    /** The get attribute and its values . */
    GETATTRVALLIST,

    /** gets the dita val path from cp. */
    GETDITAVALPATHFROMCP,

    /** gets the fmps version. */
    GETFMPSVERSION,

    /** gets the unique tags in all the topics in the cf. */
    GETTAGS,

    /** gets the unique metadata (attribute names only) */
    GETMETADATA,

    /** gets all the children of this content finder. */
    VISIT,

    /** gets all the topics from baseline. */
    TOPICSFROMBASELINE,

    /** The get titles. */
    GETTITLES,

    /** The review dita map. */
    REVIEWDITAMAP,

    /** cancel output job. */
    CANCELOUTPUTJOB,

    /** create collection. */
    CREATECOLLECTION,

    /** ADD entry to collection. */
    ADDENTRYTOCOLLECTION,

    /** REMOVE entry from specific collection and map. */
    REMOVEENTRYFROMCOLLECTION,

    /** ADD PRESET to an entry in a collection. */
    ADDPRESETTOCOLENTRY,

    /** REMOVE PRESET from an entry in a collection. */
    REMOVEPRESETFROMCOLENTRY,

    /** REMOVE ALL PRESETS from an entry in a collection. */
    REMOVEALLPRESETSFROMCOLENTRY,

    /** GENERATE all the presets in a collection. */
    GENERATECOLLECTION,

    /** GENERATE selected presets in a collection. */
    GENERATESELECTEDPRESETS,

    /** GET collections. */
    GETCOLLECTION,

    /** GetAllOutputsMapingFolders. */
    GETALLOUTPUTSMAPCOLLECTION,

    /** REMOVECOLLECTION. */
    REMOVECOLLECTION,

    /** get last modified collection. */
    GETLASTMODIFIED,

    /** get events. */
    GETEVENTS,

    /** add events. */
    ADDEVENTS,

    /** get all events. */
    GETALLEVENTS,

    /** BaseVersions. */
    BASEVERSION,

    /** REVIEWUSERS. */
    REVIEWUSERS,

    /** REVIEWTASKS. */
    REVIEWTASKS,
    /**
     * Like every constant here, these names are the exact upper-case strings callers send. Keep
     * them unchanged unless all senders change too.
     */
    POSTPROCESSVERSIONS,
    POSTPROCESS,

    /**validateBTree */
    VALIDATEBTREE,

    /**baselineVisit*/
    BASELINEVISIT
};
