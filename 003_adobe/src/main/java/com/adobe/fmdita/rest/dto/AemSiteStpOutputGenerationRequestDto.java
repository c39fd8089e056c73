/*
 * Request body for one output generation from a single topic. Jackson binds it through the
 * annotated constructor, which requires the five path and name fields and leaves ditaval and
 * conditions optional. Chained setters return the same instance, so callers can adjust fields
 * after binding. isValid reads the current fields, so it reflects any setter calls made before it.
 * It checks the strings locally first and only then asks the JCR session whether the referenced
 * paths exist. The output type is fixed in code rather than read from input.
 */
package com.adobe.fmdita.rest.dto;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.StpConditions;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;

public class AemSiteStpOutputGenerationRequestDto {
    private String pageTemplatePath;
    private String targetPath;
    private String outputTitle;
    private String outputName;
    private String topicPath;
    private String ditaval;
    private List<StpConditions> conditions;

    /**
     * Jackson fails binding when any of the five required properties is absent; a missing ditaval
     * or conditions simply becomes null.
     */
    @JsonCreator
    public AemSiteStpOutputGenerationRequestDto(
        @JsonProperty(value = "pageTemplatePath", required = true) final String pageTemplatePath,
        @JsonProperty(value = "targetPath", required = true) final String targetPath,
        @JsonProperty(value = "outputTitle", required = true) final String outputTitle,
        @JsonProperty(value = "outputName", required = true) final String outputName,
        @JsonProperty(value = "topicPath", required = true) final String topicPath,
        @JsonProperty("ditaval") final String ditaval,
        @JsonProperty("conditions") final List<StpConditions> conditions) {
        this.pageTemplatePath = pageTemplatePath;
        this.targetPath = targetPath;
        this.outputTitle = outputTitle;
        this.outputName = outputName;
        this.topicPath = topicPath;
        this.ditaval = ditaval;
        this.conditions = conditions;
    }

    /**
     * Leaves ditaval and conditions null; they can be added later with the chained setters.
     */
    public AemSiteStpOutputGenerationRequestDto(
        @JsonProperty(value = "pageTemplatePath", required = true) final String pageTemplatePath,
        @JsonProperty(value = "targetPath", required = true) final String targetPath,
        @JsonProperty(value = "outputTitle", required = true) final String outputTitle,
        @JsonProperty(value = "outputName", required = true) final String outputName,
        @JsonProperty(value = "topicPath", required = true) final String topicPath) {
        this.pageTemplatePath = pageTemplatePath;
        this.targetPath = targetPath;
        this.outputTitle = outputTitle;
        this.outputName = outputName;
        this.topicPath = topicPath;
    }

    public AemSiteStpOutputGenerationRequestDto setConditions(List<StpConditions> conditions) {
        this.conditions = conditions;
        return this;
    }

    public List<StpConditions> getConditions() {
        return conditions;
    }

    public AemSiteStpOutputGenerationRequestDto setDitaval(String ditaval) {
        this.ditaval = ditaval;
        return this;
    }

    public String getDitaval() {
        return ditaval;
    }


    /**
     * Sets the same field that getTopicPath returns, which isValid checks for existence and a
     * topic extension.
     */
    public AemSiteStpOutputGenerationRequestDto setTopicSelectedToPublish(String topicSelectedToPublish) {
        this.topicPath = topicSelectedToPublish;
        return this;
    }

    public AemSiteStpOutputGenerationRequestDto setOutputName(String outputName) {
        this.outputName = outputName;
        return this;
    }

    public String getOutputName() {
        return outputName;
    }

    public String getPageTemplatePath() {
        return pageTemplatePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Always the string form of one fixed OutputType constant; no field backs it, so no caller can
     * change the output type.
     */
    public String getOutputType() {
        return OutputType.NATIVE_AEMSITE.toString();
    }

    public String getOutputTitle() {
        return outputTitle;
    }

    public String getTopicPath() {
        return topicPath;
    }


    /**
     * Returns false when any required field is empty, or when a ditaval and a non-empty conditions
     * list are both present. Otherwise, a given ditaval must have a ditaval extension and exist as
     * a node. The topic and template paths must both exist, and the topic must carry a topic
     * extension. For example, an empty ditaval with two conditions passes the exclusivity check,
     * while a ditaval path plus one condition fails it. A RepositoryException or
     * IllegalArgumentException makes the result false instead of propagating.
     */
    public boolean isValid(Session session) {
        boolean isValid;
        //Ensure Required parameters are present
        String templatePath = this.getPageTemplatePath();
        String topicSelectedToPublish = this.getTopicPath();
        // StringUtils.isEmpty treats null and the empty string alike, but a whitespace-only value
        // counts as present.
        isValid = !(StringUtils.isEmpty(this.getOutputName()) || StringUtils.isEmpty(this.getTopicPath())
            || StringUtils.isEmpty(this.getOutputTitle()) || StringUtils.isEmpty(this.getTargetPath())
            || StringUtils.isEmpty(this.getPageTemplatePath()));

        //ditaval and conditions must not both be given
        isValid = isValid && (StringUtils.isEmpty(this.getDitaval())
            || this.getConditions() == null || this.getConditions().isEmpty());

        // The early return keeps input that is already invalid from reaching the session, so no
        // repository call is made for it.
        if(!isValid){
            return isValid;
        }
        try {
            String ditavalFile = this.getDitaval();
            // An empty ditaval is allowed; a given one must pass the extension check before
            // nodeExists runs, because && short-circuits.
            isValid = StringUtils.isEmpty(ditavalFile) || (FileUtils.isDitaValExtension(ditavalFile) && session.nodeExists(ditavalFile));

            //check for valid output type
            OutputType.valueOf(getOutputType());

            // Combines with the ditaval result, so a failed ditaval check stays false even when
            // the topic and template exist.
            isValid = isValid && session.nodeExists(topicSelectedToPublish) && session.nodeExists(templatePath)
                && FileUtils.isDitaTopicExtension(topicSelectedToPublish);
        } catch (RepositoryException | IllegalArgumentException e) {
            // Covers repository lookup failures and the IllegalArgumentException that Enum.valueOf
            // throws for an unknown name, reporting both as invalid input.
            isValid = false;
        }

        return isValid;
    }
}
