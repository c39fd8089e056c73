<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML preprocessing before HTML-to-DITA: element names to lower case, namespaces dropped. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="no"/>
  <xsl:template match="*">
    <xsl:element name="{lower-case(local-name())}"><xsl:apply-templates select="@*|node()"/></xsl:element>
  </xsl:template>
  <xsl:template match="@*">
    <xsl:attribute name="{lower-case(local-name())}" select="."/>
  </xsl:template>
  <xsl:template match="text()|processing-instruction()"><xsl:copy/></xsl:template>
  <xsl:template match="script|style|comment()"/>
</xsl:stylesheet>
