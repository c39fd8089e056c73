<?xml version="1.0" encoding="UTF-8"?>
<!-- IDML stage 0: the stories the package's designmap.xml lists, in its order; each paragraph style range split
     into paragraphs at its line breaks (Br), each text (Content) kept with its character style. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <stories>
      <xsl:for-each select="/*/*[local-name()='Story']/@src">
        <story src="{.}">
          <xsl:for-each select="doc(resolve-uri(., base-uri(/)))//ParagraphStyleRange">
            <xsl:variable name="style" select="@AppliedParagraphStyle"/>
            <xsl:for-each-group select=".//(Content | Br)" group-ending-with="Br">
              <para style="{$style}">
                <xsl:for-each select="current-group()[self::Content]">
                  <run style="{ancestor::CharacterStyleRange[1]/@AppliedCharacterStyle}"><xsl:value-of select="."/></run>
                </xsl:for-each>
              </para>
            </xsl:for-each-group>
          </xsl:for-each>
        </story>
      </xsl:for-each>
    </stories>
  </xsl:template>
</xsl:stylesheet>
