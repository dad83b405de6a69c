/*
 * Scans license directories for slip files, asks each slip for a License that matches a product
 * and SKU, and picks one of the matches. findSlips loads binary .slip files and text files named
 * reg*.txt and records each slip's absolute path inside it. findLicenses drops expired matches,
 * and getBestAvailableLicense ranks what remains. getLicense returns null when nothing matches;
 * getLicenses collects every match for a product across several directories, with no expiry
 * filter, and copies each slip's path into its license.
 */
package com.tormevo.slipreader;

import java.io.File;
import java.util.Vector;

public class LicenseManager
{
    private static final String SLIP_EXT = ".slip";
    private static final String TEXT_EXT = ".txt";
    private static final String ACTIVATION_SLIP = "reg";

    public License getLicense(String path,int productId,int skuId) throws Exception
    {
        if(path == null)
            throw new Exception ("Invalid param - path");
        Vector slips = new Vector();
        //find all slips in the given path
        slips = findSlips(path);
        if(slips == null)
            throw new Exception ("Internal error 1001");
        //get all unexpired licenses for the given productid and sku.
        Vector licenses = new Vector();
        licenses = findLicenses(slips,productId,skuId);

        // Zero matches give null rather than an exception, so callers must check for null; one
        // match is returned directly, and several go through the ranking.
        switch(licenses.size())
        {
        case 0:
            return null;
        case 1:
            return (License)licenses.elementAt(0);
        default:
            return getBestAvailableLicense(licenses);
        }
    }
    public Vector getLicenses(Vector paths,int productId) throws Exception
    {
        if(paths == null)
            throw new Exception("Invalid param - paths");
        Vector slips = new Vector();
        License license;
        Vector licenses =  new Vector();
        for(int i=0;i<paths.size();i++)
        {
            String path = (String)paths.elementAt(i);
            slips = findSlips(path);
            for(int j=0;j<slips.size();j++)
            {
                Slip slip = (Slip)slips.elementAt(j);
                // -1 is passed as the SKU, unlike getLicense, which passes the caller's SKU;
                // expired licenses are kept in this list.
                license = slip.getInfo(productId,-1);
                if(license != null)
                {
                    // The path was stored in the slip by findSlips and is copied here into the
                    // license's custom attributes.
                    license.setSlipFilename(slip.getValue(ParamData.ATTR_SLIPFILENAME));
                    licenses.add(license);                    
                }
            }
        }
        return licenses;
    }
    private Vector findSlips(String path) throws Exception
    {
        if(path == null)
            throw new Exception ("Internal error 1002");
        Vector slips = new Vector();
        File licenseDir = new File(path);
        // A path that does not exist throws an exception instead of yielding an empty list.
        if(licenseDir != null && licenseDir.exists())
        {
            String[] files = licenseDir.list();
            for(int i=0;i<files.length;i++)
            {
                File slipFile = new File(licenseDir,files[i]);
                // Subdirectories are skipped, so the scan covers only the top level of the
                // directory.
                if(slipFile.isFile())
                {
                    String slipName = files[i];
                    // The name checks are case-sensitive: abc.slip is parsed as binary (TYPE_BIN),
                    // reg1.txt as text (TYPE_TXT), and notes.txt is ignored because it does not
                    // start with reg.
                    if(slipName.endsWith(SLIP_EXT) == true)
                    {
                        Slip slip = Slip.getSlip(slipFile,ParamData.TYPE_BIN);
                        // When Slip.getSlip returns null the file is left out and the scan moves
                        // on to the next name.
                        if(slip != null)
                        {
                            // The absolute path is written into the slip's own values map, so
                            // getLicenses can read it back later with getValue.
                            slip.values.put(ParamData.ATTR_SLIPFILENAME, slipFile.getAbsolutePath());
                            slips.add(slip);
                        }
                    }
                    else if(slipName.startsWith(ACTIVATION_SLIP) && 
                            slipName.endsWith(TEXT_EXT) == true)
                    {
                        Slip slip = Slip.getSlip(slipFile,ParamData.TYPE_TXT);
                        if(slip != null)
                        {
                            slip.values.put(ParamData.ATTR_SLIPFILENAME, slipFile.getAbsolutePath());
                            slips.add(slip);
                        }
                    }
                }
            }
        }
        else
            throw new Exception("Non-existing path: " + path);
        return slips;
    }
    private Vector findLicenses(Vector slips,int productId,int skuId) throws Exception
    {
        if(slips == null)
            throw new Exception ("Internal error 1003");
        Vector licenses = new Vector();
        for(int i=0;i<slips.size();i++)
        {
            Slip slip = (Slip)slips.elementAt(i);
            License license = slip.getInfo(productId, skuId);
            // Matches are kept in the order of the directory listing, and the first one becomes
            // the baseline for getBestAvailableLicense.
            if(license != null && license.isExpired() == false)
                licenses.add(license);
        }
        return licenses;
    }
    private License getBestAvailableLicense(Vector licenses) throws Exception
    {
        boolean replace = false;
        if(licenses == null || licenses.size() == 0 )
            throw new Exception ("Internal error 1004");
        if(licenses.size() == 1)
            return (License)licenses.elementAt(0);
        // currentLicense is not reassigned inside the loop, so each later license is compared with
        // the first one and replace is overwritten on every pass.
        License currentLicense = (License)licenses.elementAt(0);
        License otherLicense = null;
        for(int i=1;i<licenses.size();i++)
        {
            otherLicense = (License)licenses.elementAt(i);
            // A null entry ends the scan and returns the first license, dropping whatever replace
            // decision was made so far.
            if(otherLicense == null)
                return currentLicense;
            else if(currentLicense.isTrial())
            {
                // A trial loses to any non-trial; between two trials the later expiry wins, so
                // trials expiring at 1000 and 2000 give replace = true.
                if(otherLicense.isTrial())
                    replace = currentLicense.getExpDate() < otherLicense.getExpDate() ;
                else 
                    replace = true;
            }
            else if(currentLicense.isExactDate())
            {
                // An exact-date license is kept over a temporary or trial one, gives way to an
                // exact-date license that expires later, and gives way to anything else, such as a
                // permanent license.
                if(otherLicense.isTemporary() || otherLicense.isTrial())
                    replace = false;
                else if(otherLicense.isExactDate())
                    replace = currentLicense.getExpDate() < otherLicense.getExpDate() ;
                else
                    replace = true;
            }
            else if(currentLicense.isPermanent())
            {
                // Between two permanent licenses the one created more recently wins; a permanent
                // license is never replaced by one that is not permanent.
                if(otherLicense.isPermanent())
                    replace = currentLicense.getDateCreated() < otherLicense.getDateCreated() ;
                else 
                    replace = false;
            }
            else
            {
                // A first license that is not a trial, exact-date or permanent, for example
                // another term type, is never replaced.
                replace = false;
            }
        }
        // only the outcome of the last comparison decides
        if(replace)
            currentLicense = otherLicense;
        return currentLicense;
    }
}
