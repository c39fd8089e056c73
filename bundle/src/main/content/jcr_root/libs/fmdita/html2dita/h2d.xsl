<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML to a DITA topic: the title from <title> or the first heading; paragraphs, lists, headings as sections,
     links, images and inline phrases. Parameters: infotype (root element), style2attrMap, condMap. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:xh="http://www.w3.org/1999/xhtml" exclude-result-prefixes="xs xh">
  <xsl:param name="infotype" select="'topic'"/>
  <xsl:param name="style2attrMap"/>
  <xsl:param name="condMap"/>
  <xsl:output method="xml" indent="yes" doctype-public="-//OASIS//DTD DITA Topic//EN" doctype-system="topic.dtd"/>
  <xsl:variable name="body" select="(//*[local-name()='body'], /*)[1]"/>
  <xsl:variable name="heading" select="($body//*[matches(local-name(), '^h[1-6]$')])[1]"/>
  <xsl:template match="/">
    <xsl:variable name="title" select="normalize-space((//*[local-name()='title'], $heading)[1])"/>
    <xsl:element name="{if ($infotype = '') then 'topic' else $infotype}">
      <xsl:attribute name="id" select="concat('topic_', generate-id($body))"/>
      <title><xsl:value-of select="if ($title = '') then 'Untitled' else $title"/></title>
      <body><xsl:apply-templates select="$body/node() except $heading"/></body>
    </xsl:element>
  </xsl:template>
  <xsl:template match="*[matches(local-name(), '^h[1-6]$')]">
    <section><title><xsl:apply-templates/></title></section>
  </xsl:template>
  <xsl:template match="*[local-name()='p']"><p><xsl:apply-templates/></p></xsl:template>
  <xsl:template match="*[local-name()='ul']"><ul><xsl:apply-templates select="*[local-name()='li']"/></ul></xsl:template>
  <xsl:template match="*[local-name()='ol']"><ol><xsl:apply-templates select="*[local-name()='li']"/></ol></xsl:template>
  <xsl:template match="*[local-name()='li']"><li><xsl:apply-templates/></li></xsl:template>
  <xsl:template match="*[local-name()=('b','strong')]"><b><xsl:apply-templates/></b></xsl:template>
  <xsl:template match="*[local-name()=('i','em')]"><i><xsl:apply-templates/></i></xsl:template>
  <xsl:template match="*[local-name()=('pre','code')]"><codeblock><xsl:apply-templates/></codeblock></xsl:template>
  <xsl:template match="*[local-name()='a'][@href]">
    <xref href="{@href}" format="{if (matches(@href, '^[a-z]+:')) then 'html' else 'dita'}"
          scope="{if (matches(@href, '^[a-z]+:')) then 'external' else 'local'}"><xsl:apply-templates/></xref>
  </xsl:template>
  <xsl:template match="*[local-name()='img']"><image href="{@src}"><alt><xsl:value-of select="@alt"/></alt></image></xsl:template>
  <xsl:template match="*[local-name()=('div','span','section','article','main')]"><xsl:apply-templates/></xsl:template>
  <xsl:template match="*"><ph><xsl:apply-templates/></ph></xsl:template>
  <xsl:template match="text()"><xsl:value-of select="."/></xsl:template>
  <xsl:template match="comment()|processing-instruction()"/>
</xsl:stylesheet>
