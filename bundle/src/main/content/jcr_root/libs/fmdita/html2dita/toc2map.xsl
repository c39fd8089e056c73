<?xml version="1.0" encoding="UTF-8"?>
<!-- A table of contents page (nested lists of links) to a DITA map: each link a topicref to the .dita file of
     the linked page, nesting kept. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes" doctype-public="-//OASIS//DTD DITA Map//EN" doctype-system="map.dtd"/>
  <xsl:template match="/">
    <map>
      <title><xsl:value-of select="normalize-space((//*[local-name()='title'])[1])"/></title>
      <xsl:apply-templates select="(//*[local-name()=('ul','ol')])[1]/*[local-name()='li']"/>
    </map>
  </xsl:template>
  <xsl:template match="*[local-name()='li']">
    <xsl:variable name="a" select="(*[local-name()='a'][@href])[1]"/>
    <topicref navtitle="{normalize-space(($a, text())[1])}">
      <xsl:if test="$a"><xsl:attribute name="href" select="replace(replace($a/@href, '#.*$', ''), '\.x?html?$', '.dita')"/></xsl:if>
      <xsl:apply-templates select="*[local-name()=('ul','ol')]/*[local-name()='li']"/>
    </topicref>
  </xsl:template>
</xsl:stylesheet>
