<?xml version="1.0" encoding="UTF-8"?>
<!-- DocBook to DITA: a book or article becomes a topic, each section a nested topic; paragraphs, lists, links
     and images carried over. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:db="http://docbook.org/ns/docbook"
    xmlns:xlink="http://www.w3.org/1999/xlink" exclude-result-prefixes="db xlink">
  <xsl:output method="xml" indent="yes" doctype-public="-//OASIS//DTD DITA Topic//EN" doctype-system="topic.dtd"/>
  <xsl:template match="/*">
    <topic id="{(@xml:id, @id, concat('topic_', generate-id()))[1]}">
      <title><xsl:value-of select="normalize-space((*[local-name()='title'], *[local-name()='info']/*[local-name()='title'])[1])"/></title>
      <body><xsl:apply-templates select="*[not(local-name()=('title','info','section','chapter','sect1','sect2'))]"/></body>
      <xsl:apply-templates select="*[local-name()=('section','chapter','sect1','sect2')]"/>
    </topic>
  </xsl:template>
  <xsl:template match="*[local-name()=('section','chapter','sect1','sect2')]">
    <topic id="{(@xml:id, @id, concat('topic_', generate-id()))[1]}">
      <title><xsl:value-of select="normalize-space(*[local-name()='title'][1])"/></title>
      <body><xsl:apply-templates select="*[not(local-name()=('title','info','section','sect1','sect2'))]"/></body>
      <xsl:apply-templates select="*[local-name()=('section','sect1','sect2')]"/>
    </topic>
  </xsl:template>
  <xsl:template match="*[local-name()=('para','simpara')]"><p><xsl:apply-templates/></p></xsl:template>
  <xsl:template match="*[local-name()='itemizedlist']"><ul><xsl:apply-templates select="*[local-name()='listitem']"/></ul></xsl:template>
  <xsl:template match="*[local-name()='orderedlist']"><ol><xsl:apply-templates select="*[local-name()='listitem']"/></ol></xsl:template>
  <xsl:template match="*[local-name()='listitem']"><li><xsl:apply-templates/></li></xsl:template>
  <xsl:template match="*[local-name()='emphasis']"><i><xsl:apply-templates/></i></xsl:template>
  <xsl:template match="*[local-name()=('programlisting','screen')]"><codeblock><xsl:apply-templates/></codeblock></xsl:template>
  <xsl:template match="*[local-name()=('link','ulink')]">
    <xref href="{(@xlink:href, @url, @linkend)[1]}"><xsl:apply-templates/></xref>
  </xsl:template>
  <xsl:template match="*[local-name()='imagedata']"><image href="{@fileref}"/></xsl:template>
  <xsl:template match="*[local-name()=('mediaobject','imageobject','informalfigure','figure')]"><xsl:apply-templates select="*"/></xsl:template>
  <xsl:template match="*"><ph><xsl:apply-templates/></ph></xsl:template>
</xsl:stylesheet>
