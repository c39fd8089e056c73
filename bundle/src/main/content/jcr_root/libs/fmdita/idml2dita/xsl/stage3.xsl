<?xml version="1.0" encoding="UTF-8"?>
<!-- IDML stage 3: the map (this stylesheet's output) and one topic per title under topics/, nested by level;
     text before the first title goes into a topic titled with the file's name. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="xs">
  <xsl:param name="doctypes"/>
  <xsl:param name="tempDir"/>
  <xsl:variable name="types" select="doc($doctypes)/doctypes/doctype"/>
  <xsl:template match="/">
    <xsl:variable name="blocks" as="element()*">
      <xsl:if test="not(*/*[1][self::head])"><head level="1"><xsl:value-of select="tokenize($tempDir, '[/\\]')[last()]"/></head></xsl:if>
      <xsl:sequence select="*/*"/>
    </xsl:variable>
    <xsl:result-document doctype-public="{$types[@name='map']/@public}" doctype-system="{$types[@name='map']/@system}">
      <map>
        <title><xsl:value-of select="$blocks[self::head][1]"/></title>
        <xsl:call-template name="level"><xsl:with-param name="items" select="$blocks"/><xsl:with-param name="level" select="1"/></xsl:call-template>
      </map>
    </xsl:result-document>
  </xsl:template>
  <xsl:template name="level">
    <xsl:param name="items" as="element()*"/>
    <xsl:param name="level" as="xs:integer"/>
    <xsl:for-each-group select="$items" group-starting-with="head[xs:integer(@level) le $level]">
      <xsl:variable name="file" select="concat('topics/', generate-id(), '.dita')"/>
      <xsl:variable name="rest" select="current-group()[position() gt 1]"/>
      <xsl:variable name="body" select="$rest[not(self::head) and not(some $h in $rest[self::head] satisfies $h &lt;&lt; .)]"/>
      <topicref href="{$file}">
        <xsl:result-document href="{$file}" doctype-public="{$types[@name='topic']/@public}" doctype-system="{$types[@name='topic']/@system}">
          <topic id="{generate-id()}">
            <title><xsl:copy-of select="node()"/></title>
            <body>
              <xsl:for-each-group select="$body" group-adjacent="exists(self::li)">
                <xsl:choose>
                  <xsl:when test="current-grouping-key()"><ul><xsl:copy-of select="current-group()"/></ul></xsl:when>
                  <xsl:otherwise><xsl:copy-of select="current-group()"/></xsl:otherwise>
                </xsl:choose>
              </xsl:for-each-group>
            </body>
          </topic>
        </xsl:result-document>
        <xsl:call-template name="level">
          <xsl:with-param name="items" select="$rest except $body"/>
          <xsl:with-param name="level" select="$level + 1"/>
        </xsl:call-template>
      </topicref>
    </xsl:for-each-group>
  </xsl:template>
</xsl:stylesheet>
