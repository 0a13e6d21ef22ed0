/*
 * Maps external entities such as DTDs to files inside one local directory. The constructor checks
 * that directory once, throwing InitializationException for a null, blank, missing or
 * non-directory path, and resolveEntity later builds each file path from it.
 */
package mobi.torvarix.smpp.appgw.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import mobi.torvarix.smpp.appgw.InitializationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DtdsEntityResolver implements org.xml.sax.EntityResolver
{
  private String DTDRepository = null;

  public DtdsEntityResolver(String dtdRepository) throws InitializationException
  {
    if(dtdRepository != null && !dtdRepository.trim().equals(""))
    {
      File repository = new File(dtdRepository);

      if(!repository.exists())
        throw new InitializationException("DTD repository not found.");

      if(!repository.isDirectory())
        throw new InitializationException("Illegal DTD repository.");

      this.DTDRepository = dtdRepository;
    }
    else
      throw new InitializationException("Illegal DTD repository.");
  }

  public InputSource resolveEntity (String publicId, String systemId) throws SAXException, IOException
  {
    File entityFile = new File(this.DTDRepository + System.getProperty("file.separator")+ (systemId.toLowerCase().startsWith("file:///")?systemId.substring(systemId.lastIndexOf("/")):(systemId)));
    String basePath = new File(this.DTDRepository).getCanonicalPath();
    // The trailing separator stops a sibling directory such as dtds2 from passing the prefix test
    // for dtds.
    if (!basePath.endsWith(File.separator))
      basePath = basePath + File.separator;
    if (!entityFile.getCanonicalPath().startsWith(basePath))
      throw new SAXException("Entity is outside of DTD repository: " + systemId);
    return new InputSource(new FileInputStream(entityFile));
  }
}
