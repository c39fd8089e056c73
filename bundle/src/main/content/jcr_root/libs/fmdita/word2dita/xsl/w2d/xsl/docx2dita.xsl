<?xml version="1.0" encoding="UTF-8"?>
<!-- Word (word/document.xml) to DITA: paragraphs styled as headings (Heading1, Title) start topics, other
     paragraphs become p. Writes outputDir/rootMapName.ditamap and one topic file per heading.
     Parameters: styleMapUri, outputDir, rootMapName, filterBr, filterTabs. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" exclude-result-prefixes="w">
  <xsl:param name="styleMapUri"/>
  <xsl:param name="outputDir" select="'.'"/>
  <xsl:param name="rootMapName" select="'document'"/>
  <xsl:param name="filterBr" select="'true'"/>
  <xsl:param name="filterTabs" select="'true'"/>
  <xsl:variable name="name" select="tokenize($rootMapName, '/')[last()]"/>
  <xsl:template match="/">
    <xsl:variable name="paras" select="//w:body/w:p"/>
    <xsl:variable name="starts" select="$paras[matches(string(w:pPr/w:pStyle/@w:val), '^(Heading1|Title)$')]"/>
    <xsl:result-document href="{$outputDir}/{$name}.ditamap" doctype-public="-//OASIS//DTD DITA Map//EN" doctype-system="map.dtd" indent="yes">
      <map>
        <title><xsl:value-of select="($starts[1], $name)[1]"/></title>
        <xsl:choose>
          <xsl:when test="$starts">
            <xsl:for-each select="$starts"><topicref href="{$name}_{position()}.dita"/></xsl:for-each>
          </xsl:when>
          <xsl:otherwise><topicref href="{$name}_1.dita"/></xsl:otherwise>
        </xsl:choose>
      </map>
    </xsl:result-document>
    <xsl:choose>
      <xsl:when test="$starts">
        <xsl:for-each select="$starts">
          <xsl:variable name="start" select="."/>
          <xsl:variable name="next" select="$starts[. >> $start][1]"/>
          <xsl:call-template name="topic">
            <xsl:with-param name="file" select="concat($name, '_', position(), '.dita')"/>
            <xsl:with-param name="title" select="string($start)"/>
            <xsl:with-param name="paras" select="$paras[. >> $start and (not($next) or . &lt;&lt; $next)]"/>
          </xsl:call-template>
        </xsl:for-each>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="topic">
          <xsl:with-param name="file" select="concat($name, '_1.dita')"/>
          <xsl:with-param name="title" select="$name"/>
          <xsl:with-param name="paras" select="$paras"/>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
  <xsl:template name="topic">
    <xsl:param name="file"/>
    <xsl:param name="title"/>
    <xsl:param name="paras"/>
    <xsl:result-document href="{$outputDir}/{$file}" doctype-public="-//OASIS//DTD DITA Topic//EN" doctype-system="topic.dtd" indent="yes">
      <topic id="{replace(substring-before($file, '.dita'), '[^A-Za-z0-9_]', '_')}">
        <title><xsl:value-of select="$title"/></title>
        <body>
          <xsl:for-each select="$paras[normalize-space(.) != '']"><p><xsl:value-of select="string-join(.//w:t, '')"/></p></xsl:for-each>
        </body>
      </topic>
    </xsl:result-document>
  </xsl:template>
</xsl:stylesheet>
