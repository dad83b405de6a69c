package com.tormevo.slipreader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * <B>Slip</B> reads license slip files and parses them into a data representation.
 * <br> The slip representation has information regarding product details of a
 * product or a specific sku of the product. It also has envelope information 
 * which is a collection of attributes.
 * <br>The information regarding the product and envelope can be retrieved through 
 * accessor methods of this class.
 */
public class Slip extends OrderedMap {
    private static final String SLIP_DELIMITER = "-----";
    private static final String ERROR_CORRUPTED_FILE = "Invalid license file: ";
    private static final String ENCODING_STRING = "ISO-8859-1";

    private TreeMap legacyProductInfoMap = new TreeMap(), productInfoMap = new TreeMap();

    /**
     * Creates slip representation for a slip file.
     *
     * @param file the slip file.
     * @param type 
     * <br><i>0</i> if <b>file</b> contains the binary slip.
     * <br><i>1</i> if <b>file</b> contains a URL encoded slip between delimiter lines.
     * @return the slip, or null if the file could not be read or the type is unknown.
     */
    public static Slip getSlip(File file, int type) {
        switch (type) {
          case 0:
              try {
            	  FileInputStream fis = new FileInputStream(file);
        		  return new Slip(fis);
            	  
              } catch (IOException ioe) {
                  System.out.println(ERROR_CORRUPTED_FILE + file.getAbsolutePath());
              }
              return null;
          case 1:
              try {
                  String urlString = extractSlip(file);
                  return new Slip(urlString);
              }
              catch (Exception e) {
                  System.out.println(ERROR_CORRUPTED_FILE + file.getAbsolutePath());
              }
              return null;
          default:
        	  return null;
        }
    }

    private Slip(InputStream is) throws IOException {
        read(is);
    }

    /**
     * Constructor for <b>Slip</b>
     * @param urlstring the URL encoded slip.
     * @exception Throws Exception if the slip is not in the
     * right format.
     */
    private Slip(String urlstring) throws IOException, StringIndexOutOfBoundsException, IllegalArgumentException {
        urlstring = Spacial.newURLDecode(urlstring);
        byte[] bytes = new byte[urlstring.length()];
        for (int i = 0; i < urlstring.length(); i++) {
            bytes[i] = (byte) urlstring.charAt(i);
        }
        read(new ByteArrayInputStream(bytes));
    }
    
    /**
     * Extracts the slip from the <b>slipFile</b> and returns the slip in 
     * URL encoded form.
     *
     * @param slipFile
     * @return String the slip
     */
    private static String extractSlip(File slipFile) throws Exception {
        BufferedReader reader = null;
        String slipString = null;

        try {
            reader = new BufferedReader(new InputStreamReader( new FileInputStream(slipFile)));
            try {
                StringBuffer sb = new StringBuffer();
                String line = null;
                boolean isSlip = false;
                boolean isDelimiter = false;

                while ((line = reader.readLine()) != null) {
                    isDelimiter = false;

                    if (line.endsWith(SLIP_DELIMITER)) {
                        isDelimiter = true;
                        isSlip = !isSlip;
                    }

                    if (isSlip && !isDelimiter) {
                        sb.append(line);

                    } else if (isDelimiter && !isSlip) {
                        slipString = sb.toString();
                        sb.delete(0, sb.length());
                    }
                }
            }
            finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        catch (IOException e) {
            throw new Exception(ERROR_CORRUPTED_FILE + slipFile);
        }
        return slipString;
    }

    /**
     * Reads a byte stream, decodes it and assigns the original content.
     * 
     * @param input
     * @throws IOException if the content is unable to parse. 
     */
    private void read(InputStream input) throws IOException {
    	
    	DataInputStream data = new DataInputStream(input);

        int signature = data.readInt();
        int contentCount = data.readInt();

        if (contentCount > 1000000) throw new IOException(ERROR_CORRUPTED_FILE);

        byte[] content = new byte[contentCount];
        data.readFully(content);
        data.close();
       
        if (decode(content) != signature) throw new IOException(ERROR_CORRUPTED_FILE);

        readContent(new ByteArrayInputStream(content));
    }

    /**
     * Reads, parses and assigns the byte stream.
     * 
     * @param input.
     */
    private void readContent(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, ENCODING_STRING));
        try {
            TreeMap newEnvelope = new TreeMap();
            TreeMap newLegacyProductInfos = new TreeMap();
            TreeMap newProductInfos = new TreeMap();

            readAttributes(reader, newEnvelope);

            String sign2 = (String) newEnvelope.get("e.sign2");
            boolean blankSign = sign2 == null || sign2.length() == 0 || sign2.equals("0");

            int count = Integer.parseInt(reader.readLine());

            for (int index = 0; index < count; index++) {
                License pi = readInfoAttributes(reader);
                newLegacyProductInfos.put(new Integer(pi.getProductId()), pi);
                if (!blankSign) newProductInfos.put(new Comparator(pi.getProductId(), pi.getSkuId()), pi);
            }
           values = newEnvelope;
           legacyProductInfoMap = newLegacyProductInfos;
           productInfoMap = blankSign ? legacyProductInfoMap : newProductInfos;
        }
        catch (Exception ex) {
            throw new IOException(ERROR_CORRUPTED_FILE);
        }
    }

    /**
     * Returns the value for the corresponding name.
     * 
     * @param name .
     * @param value.
     * @return String.
     */
    private String decodeValue(String name, String value) {
        return value;
    }

    /**
     * Reads attributes.
     * 
     * @param reader
     * @throws IOException.
     */
    private void readAttributes(BufferedReader reader, TreeMap map) throws IOException {
        int count = Integer.parseInt(reader.readLine());

        for (int index = 0; index < count; index ++) {
            String name = reader.readLine();
            String value = reader.readLine();

            map.put(name, decodeValue(name, value));
        }
    }

    /**
     * Reads the standard and custom attributes of a license.
     * 
     * @param reader.
     * @throws IOException.
     */
    private License readInfoAttributes(BufferedReader reader) throws IOException {
        TreeMap std = new TreeMap();
        TreeMap cust = new TreeMap();

        readAttributes(reader, std);
        readAttributes(reader, cust);

        return new License(std, cust);
    }

    private static final int ENCODING_SEED = -403099198;

    /**
     * Decodes byte stream.
     *
     * @param bytes
     * @return int calculated seed.
     */
    private static int decode(byte[] bytes) {
        int signature = ENCODING_SEED;

        for (int i = 0; i < bytes.length; i++) {
            byte saved = (byte) bytes[i];

            bytes[i] ^= ((byte) ((signature >> 24) & 0xff));
            signature ^= saved;

            signature ^= signature << 8;
            signature ^= signature << 16;
            signature ^= signature << 24;
        }

        return signature;
    }

    private String getEnvelopeValue(String pname) {
        return getValue(pname);
    }

    private int getIntEnvelope(String fname) {
        return Transformer.parseInt(this.getValue(fname));
    }

    private String getSerialNumber() {
        return getValue("licensed.serialno");
    }

    public String getPackageTitle() {
        return getValue("e.pkg");
    }
  
    protected License[] getInfos() {
        Collection values = productInfoMap.values();

        License[] info = new License[values.size()];
        values.toArray(info);

        return info;
    }

    /**
     * Gets the license information for the specified product.
     *
     * @param productId .
     * @param skuId .
     * @return License Returns derived License that contains product information.
     */
    public License getInfo(int productId, int skuId){
    	Iterator itr = productInfoMap.values().iterator();
    	while(itr.hasNext()){
    		License info = (License)itr.next();
    		if(info.getProductId() == productId && (skuId==-1 || info.getSkuId() == skuId)){
    			return info;
    		}
    	}
    
     return null;
    }
    
    /**
     * Checks whether the slip contains the required product or not. 
     * 
     * @param productId
     * @param skuId
     * @return boolean
     */
    protected boolean containsInfo(int productId, int skuId){
    	Iterator itr = productInfoMap.values().iterator();
    	while(itr.hasNext()){
    		License info = (License)itr.next();
    		if(info.getProductId() == productId
    		   && (skuId==-1 || info.getSkuId() == skuId))
    			return true;
    	}
    
     return false;
    }

    protected boolean isDefaultSlip(){
    	return getSerialNumber() == null;
	}
    
    private License[] getInfoImpls() {
        Collection values = productInfoMap.values();

        License[] info = new License[values.size()];
        values.toArray(info);

        return info;    	
    }

    
    public String toString(){
    	return null;
    }

    /**
     * Returns sku for a specified product id.
     * 
     * @param id.
     * @return int sku Id.
     */
	
	public int getSkuId(int id) {
		Iterator itr = productInfoMap.values().iterator();
		while(itr.hasNext()){
			License info = (License)itr.next();
			if(info.getProductId() == id){
				return info.getSkuId();
			}
		}

	    return -1;
	}

	/**
	 * Returns the sku label of the product.
	 * @param id of the product.
	 * @return sku label of the product.
	 */
	public String getSkuLabel(int id) {	      

		Iterator itr = productInfoMap.values().iterator();
		while(itr.hasNext()){
			License info = (License)itr.next();
			if(info.getProductId() == id){
				return info.getSkuLabel();
			}
		}

	    return "";
	}
	
}
