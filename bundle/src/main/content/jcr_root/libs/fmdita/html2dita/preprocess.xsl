<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML preprocessing: copies the document, dropping scripts, styles and comments. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xh="http://www.w3.org/1999/xhtml" exclude-result-prefixes="xh">
  <xsl:output method="xml" indent="no"/>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="script|style|xh:script|xh:style|comment()"/>
</xsl:stylesheet>
