/*
 * Builds an in-memory, cursor-style result set from an XML reply, or from plain text when the
 * reply is not XML. parseXml decodes and parses the bytes, then hands the row nodes to parseRows.
 * parseRows turns each R element into an Object[] keyed by its row number and takes the column
 * names from the first row's F elements. Fields of type Z are parsed recursively into child
 * instances, which close() also closes. Callers then move the cursor with next() and read values
 * by 1-based index or by column name; an error reply is raised as DbException instead of producing
 * rows.
 */
package app.cache;

import android.text.TextUtils;

import app.util.StringUtils;
import app.util.ValueConverter;

import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XmlResultSet implements DbResultSet {

    /**
     * Column names in the order of each row's values; filled from the first parsed row only, so
     * later rows must list their fields in the same order.
     */
    public final Vector columnNames = new Vector();
    /**
     * Rows keyed by Integer row number from 0 upward, each an Object[] whose positions follow
     * columnNames.
     */
    public final Map rows = new Hashtable();
    /**
     * Set to currentRow when the cursor fails to move; it starts at -1000 so that isEmpty() is
     * false before any failed move.
     */
    public int positionLimit = -1000;
    /**
     * -1 before the first next(), so the first successful next() lands on row 0.
     */
    public int currentRow = -1;
    /**
     * Child result sets created for Z fields, kept so that close() can close them.
     */
    public final Vector nestedResults = new Vector();

    @Override
    public boolean isEmpty() {
        // True once next() or isNullAt() has failed and the cursor has not moved since. Example:
        // with no rows, the first next() sets positionLimit to -1, equal to currentRow, so this
        // returns true; it also becomes true after the last row of a non-empty set has been
        // passed.
        return positionLimit == currentRow;
    }

    @Override
    public Object getObjectAt(int idx, int convertToString) {
        try {
            // A non-zero convertToString turns values into strings with String.valueOf, while
            // nested result sets and nulls pass through unchanged; any failure, such as an index
            // past the end of the row, becomes a DbException.
            if (convertToString != 0) {
                Object oObject = getRowValue(idx);
                if(oObject instanceof DbResultSet)  return oObject;
                return null != oObject ? String.valueOf(oObject) : null;
            } else {
                return getRowValue(idx);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public boolean isNullAt(int idx) {
        try {
            // Moves the cursor straight to row idx and returns true when that row exists;
            // otherwise the cursor stays put and positionLimit records it, as in next().
            if (rows.containsKey(idx)) {
                currentRow = idx;
                return true;
            } else {
                positionLimit = currentRow;
                return false;
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public void close() {
        try {
            // Nested results are closed first, then this set's rows and columns are cleared; a
            // failure is printed and the rest of the cleanup is skipped.
            for(int x=0; x< nestedResults.size(); x++) {
                ((DbResultSet) nestedResults.elementAt(x)).close();
            }
            rows.clear();
            columnNames.removeAllElements();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getObject(final String sName, final int convertToString) {
        // Same conversion rule as getObjectAt; a name not in columnNames, or having no current
        // row, yields null.
        if (convertToString != 0) {
            Object oObject = getValueByColumn(sName);
            if(oObject instanceof DbResultSet) return oObject;
            return null != oObject ? String.valueOf(oObject) : null;
        } else {
            return getValueByColumn(sName);
        }
    }

    @Override
    public int getColumnIndex(final String sName) {
        try {
            // Parses the named column's value as an int; a missing column or a null value gives
            // the text "null", which fails to parse and surfaces as DbException.
            return Integer.parseInt(getColumnString(sName));
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public String getColumnString(final String sName) {
        try {
            // String.valueOf on an Object turns a null value into the text "null" instead of
            // returning null.
            return String.valueOf(getValueByColumn(sName));
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Agrega un registro cuando el resultado es una cadena de texto.
     *
     * @param sText     Cadena a agregar.
     */
    public final void addTextRow(final String sText) {
        // The checks keep repeated calls from duplicating the two columns; the single row always
        // goes to key 0 with ID 1 and the text as VALUE, replacing any earlier row 0.
        if (!columnNames.contains("ID"))
            columnNames.addElement("ID");

        if (!columnNames.contains("VALUE"))
            columnNames.addElement("VALUE");

        rows.put(0, new Object[]{1, sText});
    }

    @Override
    public int getColumnCount() {
        try {
            return columnNames.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public String getColumnName(int idx) {
        try {
            // An out-of-range index is printed and answered with an empty string instead of
            // throwing.
            return (String) columnNames.elementAt(idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public Object getRowValue(int idx) {
        // idx is 1-based, and 0 or less returns null; this is how getValueByColumn reports a name
        // missing from columnNames (indexOf gives -1, plus 1 is 0). With no current row the result
        // is also null, while an idx past the row's length throws ArrayIndexOutOfBoundsException.
        if (idx > 0) {
            idx--;
            Object oRows = rows.get(currentRow);
            if (null != oRows) {
                return ((Object[]) oRows)[idx];
            }
        }

        return null;
    }

    public Object getValueByColumn(String colName) {
        try {
            return getRowValue(columnNames.indexOf(colName) + 1);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void parseRows(NodeList oNodes) {

        // A null list means there were no row nodes and is an error; an empty list just produces
        // no rows.
        if (null == oNodes) {
            throw new DbException("No se devolvieron resultados.");
        }

        boolean bIsFirstRow = true;
        boolean bAddIdField = false;
        // nRow counts only element nodes, so text and whitespace nodes between rows leave no gaps
        // in the keys 0, 1, 2 that next() walks.
        int nRow = 0;
        for (int i = 0; i < oNodes.getLength(); i++) {
            final Node oNode = oNodes.item(i);

            //process child tags
            if (oNode.getNodeType() == Node.ELEMENT_NODE) {
                //Verificar si es un nodo con registros o un nodo con errores
                if (!"R".equals(oNode.getNodeName())) {
                    // Any element not named R stops parsing: "nak" in any case raises its dsc text
                    // as the error, and every other name raises a generic connection error.
                    if (0 == "nak".compareToIgnoreCase(oNode.getNodeName())) {
                        int nDsc = 1;

                        //Obtener el error
                        final NodeList nlErrors = oNode.getChildNodes();
                        // Finds the first dsc child by position. When none is found nDsc stays 1,
                        // so the second child node, if any, supplies the message, and "Data
                        // Error." is used when that node or its text is missing.
                        for (int ii = 0; ii < nlErrors.getLength(); ii++) {
                            if (nlErrors.item(ii).getNodeName().compareToIgnoreCase("dsc") == 0) {
                                nDsc = ii;
                                break;
                            }
                        }

                        //Lanzar la exception con el mensaje
                        final String errorMsg = null != nlErrors.item(nDsc) && null != nlErrors.item(nDsc).getFirstChild() ?
                                StringUtils.clean(nlErrors.item(nDsc).getFirstChild().getNodeValue()) : "Data Error.";

                        throw new DbException(errorMsg);
                    } else {
                        throw new DbException("Connection error");
                    }
                }

                final NodeList oFields = oNode.getChildNodes();
                final Vector valueObjects = new Vector();

                //Recorre cada campo
                for (int ii = 0; ii < oFields.getLength(); ii++) {

                    //process sub-tags
                    if (oFields.item(ii).getNodeType() == Node.ELEMENT_NODE && "F".equals(oFields.item(ii).getNodeName())) {
                        // Only F elements count as fields: attribute N names the column, V holds
                        // the value and T the type code.
                        try {
                            Node oColumn = oFields.item(ii).getAttributes().getNamedItem("N");
                            Node oField = oFields.item(ii).getAttributes().getNamedItem("V");
                            Node oType = oFields.item(ii).getAttributes().getNamedItem("T");

                            Object zObj = null;

                            // Without T the value stays null, but the column name is still
                            // recorded on the first row.
                            if (null != oType) {

                                // Type codes: an empty T keeps V as a string; Z parses the field's
                                // children as a nested result set; NC becomes
                                // StringUtils.parseBoolean of V with false as the default; N alone
                                // becomes an int, and any longer N code such as N2 becomes a
                                // double; anything else stays a string.
                                String sType = oType.getNodeValue();
                                if (TextUtils.isEmpty(sType)) {
                                    zObj = oField.getNodeValue();
                                } else if ("Z".equals(sType)) {
                                    final NodeList oNdList = oFields.item(ii).getChildNodes();
                                    final XmlResultSet dbRs = new XmlResultSet();
                                    // Registered before parsing so close() reaches it; the
                                    // continue skips the shared value and column code below,
                                    // because both were already added here.
                                    nestedResults.add(dbRs);
                                    dbRs.parseRows(oNdList);
                                    valueObjects.addElement(dbRs);

                                    if (bIsFirstRow) {
                                        columnNames.addElement(oColumn.getNodeValue());
                                    }

                                    continue;
                                } else if ("NC".equals(sType)) {
                                    zObj = StringUtils.parseBoolean(oField.getNodeValue(), false);
                                } else if (sType.startsWith("N")) {
                                    // The cast to Object stops the conditional operator from
                                    // promoting the int branch to double, so a plain N value stays
                                    // an Integer.
                                    zObj = sType.length() > 1 ? (Object) ValueConverter.toDouble(oField.getNodeValue()) : ValueConverter.toInt(oField.getNodeValue());
                                } else {
                                    zObj = oField.getNodeValue();
                                }
                            }

                            valueObjects.addElement(zObj);

                            if (bIsFirstRow) {
                                columnNames.addElement(oColumn.getNodeValue());
                            }

                        } catch (Exception e) {
                            // A field that throws is printed, and parsing goes on with the next
                            // field of the same row.
                            e.printStackTrace();
                        }
                    }
                }

                //Agregar el campo ID
                if (bIsFirstRow && !columnNames.contains("ID")) {
                    columnNames.addElement("ID");
                    bAddIdField = true;
                }

                // bAddIdField is decided on the first row only. If that row had no ID column,
                // every row gets its row number as the last value (row 0 gets 0, row 1 gets 1); if
                // it had one, no extra value is added.
                if (bAddIdField) {
                    valueObjects.addElement(nRow);
                }

                //Make an array of the row values
                final Object[] x = new Object[valueObjects.size()];
                valueObjects.copyInto(x);
                //Add a row to the hash position row.
                rows.put(nRow, x);
                nRow++;

                bIsFirstRow = false;
            }
        }
    }

    public void parseXml(final byte[] data) throws ParserConfigurationException {
        if (null != data) {
            // ISO-8859-1 maps each byte to one char and back, so the bytes reach the parser
            // unchanged apart from the trim and the declaration added below.
            final String sXML = new String(data, Charset.forName("ISO-8859-1")).trim();

            try {

                String sXmlDoc = sXML;

                // Text without its own declaration gets one naming ISO-8859-1; a document that has
                // a declaration keeps its declared encoding.
                if (!sXML.startsWith("<?xml ")) {
                    sXmlDoc = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + sXML;
                }

                final ByteArrayInputStream iStream = new ByteArrayInputStream(sXmlDoc.getBytes(Charset.forName("ISO-8859-1")));

                final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                try {
                    // Turns off external general entities, external parameter entities and
                    // external DTD loading. A parser that rejects one of these throws, and the
                    // settings after it in this block are skipped.
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (ParserConfigurationException ignored) {
                    // Not every parser supports these features
                }
                final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                dBuilder.isValidating();
                final Document doc = dBuilder.parse(iStream);

                iStream.close();
                doc.getDocumentElement().normalize();

                final NodeList nl = doc.getChildNodes();

                Node oData = null;
                // Takes the first element child of the document, its root, passing over any
                // comments or processing instructions before it.
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        oData = nl.item(i);
                        break;
                    }
                }

                if (null == oData) {
                    throw new DbException("No data return.");
                }

                // A root named error in any case becomes a DbException carrying the value of the
                // first node under the document's first child, or "Error desconocido." when there
                // is none.
                if (!oData.getNodeName().equalsIgnoreCase("error")) {
                    // A root named R is itself the only row, so the document's child list is
                    // passed; any other root is a wrapper whose children are the rows.
                    parseRows("R".compareToIgnoreCase(oData.getNodeName()) != 0 ? oData.getChildNodes() : nl);
                } else {
                    if (doc.getFirstChild().getFirstChild() != null) {
                        throw new DbException(doc.getFirstChild().getFirstChild().getNodeValue());
                    }

                    throw new DbException("Error desconocido.");
                }
            } catch (SAXException ex) {
                //Si se produce la excepción no es xml, insertar la cadena como un resultado.
                ex.printStackTrace();
                // The trimmed text, without the added declaration, becomes the single ID/VALUE
                // row.
                addTextRow(sXML);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean next() {
        try {
            // Rows are keyed contiguously from 0, so a step of one key is enough; a miss records
            // the position in positionLimit for isEmpty().
            if (rows.containsKey(currentRow + 1)) {
                currentRow += 1;
                return true;
            } else {
                positionLimit = currentRow;
                return false;
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }
}
