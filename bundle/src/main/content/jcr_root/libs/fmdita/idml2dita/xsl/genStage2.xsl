<?xml version="1.0" encoding="UTF-8"?>
<!-- IDML: generates the stage 2 stylesheet from the map style: each listed paragraph style becomes a topic
     title (head with its level) or the body element named; other paragraphs become p. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:out="urn:idml2dita:generated">
  <xsl:namespace-alias stylesheet-prefix="out" result-prefix="xsl"/>
  <xsl:template match="/">
    <out:stylesheet version="2.0">
      <out:template match="/"><blocks><out:apply-templates select="*/para"/></blocks></out:template>
      <xsl:for-each select="/mapStyle/style">
        <out:template match="para[@style='{@name}']">
          <xsl:choose>
            <xsl:when test="@topic"><head level="{@topic}"><out:copy-of select="node()"/></head></xsl:when>
            <xsl:otherwise><xsl:element name="{@element}"><out:copy-of select="node()"/></xsl:element></xsl:otherwise>
          </xsl:choose>
        </out:template>
      </xsl:for-each>
      <out:template match="para"><p><out:copy-of select="node()"/></p></out:template>
    </out:stylesheet>
  </xsl:template>
</xsl:stylesheet>
