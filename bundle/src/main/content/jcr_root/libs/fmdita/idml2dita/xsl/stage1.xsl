<?xml version="1.0" encoding="UTF-8"?>
<!-- IDML stage 1: paragraphs with text, style names without their prefixes, bold and italic runs as b and i.
     Also writes maps/mapStyle.xml in the temp folder: the paragraph styles found, to start a map style from. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="tempDir"/>
  <xsl:template match="/">
    <paras>
      <xsl:for-each select="//para[normalize-space(string-join(run, ''))]">
        <para style="{replace(@style, '^ParagraphStyle/', '')}"><xsl:apply-templates select="run"/></para>
      </xsl:for-each>
    </paras>
    <xsl:result-document href="{concat('file://', $tempDir, '/maps/mapStyle.xml')}" method="xml" indent="yes">
      <mapStyle>
        <xsl:for-each select="distinct-values(//para[normalize-space(string-join(run, ''))]/replace(@style, '^ParagraphStyle/', ''))">
          <style name="{.}"/>
        </xsl:for-each>
      </mapStyle>
    </xsl:result-document>
  </xsl:template>
  <xsl:template match="run[contains(@style, 'Bold')]"><b><xsl:value-of select="."/></b></xsl:template>
  <xsl:template match="run[contains(@style, 'Italic')]"><i><xsl:value-of select="."/></i></xsl:template>
  <xsl:template match="run"><xsl:value-of select="."/></xsl:template>
</xsl:stylesheet>
