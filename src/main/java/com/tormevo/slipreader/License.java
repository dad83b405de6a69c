/*
 * Gives read-only access to one license's attributes, kept in two string-to-string maps: the
 * standard map (product, SKU, platform, term, trial and expiry flags) and the custom map (creation
 * date, server type, license type, slip path). Each getter looks up a ParamData key and converts
 * the string with Transformer, so values are parsed again on every call and nothing is cached.
 * Most integer flags count as set when the parsed value is above 0. The only change after
 * construction is setSlipFilename, which LicenseManager calls once a slip has produced the
 * license.
 */
package com.tormevo.slipreader;

import java.util.TreeMap;

public class License
{
    private TreeMap stdAttributes;
    private TreeMap customAttributes;
    /**
     * A null map is replaced with an empty one, so later lookups always have a map to read; a
     * non-null map is stored by reference.
     */
    protected License(TreeMap stdAttr,TreeMap customAttr)
    {
        if(stdAttr != null)
            this.stdAttributes = stdAttr;
        else
            this.stdAttributes = new TreeMap();
        if(customAttr != null)
            this.customAttributes = customAttr;
        else
            this.customAttributes = new TreeMap();
    }
    private int getIntValue(String key)
    {
        return Transformer.parseInt((String)this.stdAttributes.get(key));
    }
    private long getLongValue(String key)
    {
        return Transformer.parseLong((String)this.stdAttributes.get(key));
    }
    private String getStringValue(String key)
    {
        return (String)this.stdAttributes.get(key);
    }
    private String getAttributeLabel(String key)
    {
        // A label sits in the standard map under the attribute key plus ATTR_LABELPOSTFIX, so the
        // platform name is read from platform_label.
        return getStringValue(key + ParamData.ATTR_LABELPOSTFIX);
    }
    public int getProductId()
    {
        return getIntValue(ParamData.ATTR_PRODUCTID);
    }
    public String getProductIdLabel()
    {
        return getAttributeLabel(ParamData.ATTR_PRODUCTID);
    }
    public int getSkuId()
    {
        return getIntValue(ParamData.ATTR_PRODUCTSKU);
    }
    public String getSkuLabel()
    {
        return getAttributeLabel(ParamData.ATTR_PRODUCTSKU);
    }
    public int getHostProductId()
    {
        return getIntValue(ParamData.ATTR_HOSTPRODUCTID);
    }
    public int getHostSkuId()
    {
        return getIntValue(ParamData.ATTR_HOSTSKUID);
    }
    public int getPlatformId()
    {
        return getIntValue(ParamData.ATTR_PLATFORM);
    }
    public String getPlatformName()
    {
        return getAttributeLabel(ParamData.ATTR_PLATFORM);
    }
    public boolean isTerm()
    {
        // TERM_TYPE_INFINITE is 0, so any positive term type counts as a term license, while a
        // negative one is neither a term license nor permanent.
        return getIntValue(ParamData.ATTR_TERMTYPE) > 0;
    }
    public boolean isTrial()
    {
        return getIntValue(ParamData.ATTR_TRIAL) > 0;
    }
    public int getTermTypeId()
    {
        return getIntValue(ParamData.ATTR_TERMTYPE);
    }
    public String getTermTypeLabel()
    {
        return getAttributeLabel(ParamData.ATTR_TERMTYPE);
    }
    public boolean isNonCommercial()
    {
        // A beta license is reported as noncommercial whatever its noncommercial attribute says.
        if(isBeta())
            return true;
        else
            return getIntValue(ParamData.ATTR_NONCOMMERCIAL) > 0;
    }
    public boolean isBeta()
    {
        return getIntValue(ParamData.ATTR_ISBETA) > 0;
    }
    public String getNonCommercialLabel()
    {
        return getAttributeLabel(ParamData.ATTR_NONCOMMERCIAL);
    }
    public long getExpDays()
    {
        return getLongValue(ParamData.ATTR_EXP_DAYS);
    }
    public long getExpDate()
    {
        return getLongValue(ParamData.ATTR_EXP_DATE);
    }
    public long getDateCreated()
    {
        // The creation date is read from the custom map, not the standard one, and
        // getBestAvailableLicense uses it to rank two permanent licenses.
        String buf = getCustomAttributeValue(ParamData.ATTR_DATE_CREATED);
        return Transformer.parseLong(buf);
    }
    public int getLserverType()
    {
        String buf = getCustomAttributeValue(ParamData.serverType);
        // The -1 passed here is the value of ParamData.SERVER_NONE, and the three server-type
        // checks below compare against the result.
        return Transformer.parseInt(buf,-1);
    }
    public boolean isBeliseInfo()
    {
        return getLserverType() == ParamData.SERVER_BELISE;
    }
    public boolean isFlexlmInfo()
    {
        return getLserverType() == ParamData.SERVER_FLEXLM;
    }
    public boolean isEnterpriseInfo()
    {
        // This is true for every server type except -1, including codes that match neither of the
        // two named server kinds.
        return getLserverType() != ParamData.SERVER_NONE;
    }
    public int getLicenseType()
    {
        String buf = getCustomAttributeValue(ParamData.licenseType);
        return Transformer.parseInt(buf,-1);
    }
    public boolean isTemporary()
    {
        return getIntValue(ParamData.ATTR_TEMPORARY) > 0;
    }
    public boolean isPermanent()
    {
         return getIntValue(ParamData.ATTR_TERMTYPE) == ParamData.TERM_TYPE_INFINITE;
    }
    public boolean isExactDate()
    {
        // A trial whose term type is exact-date does not count here, because the trial value must
        // be exactly 0.
        return getIntValue(ParamData.ATTR_TERMTYPE) == ParamData.TERM_TYPE_EXACTDATE &&
                getIntValue(ParamData.ATTR_TRIAL) == 0;
    }
    public boolean isNaggy()
    {
        return getIntValue(ParamData.ATTR_NAGGY) > 0;
    }
    public String getSerialNo()
    {
        return getStringValue(ParamData.ATTR_SERIALNO);
    }
    public String getStandardAttributeValue(String key)
    {
        return (String)this.stdAttributes.get(key);
    }
    public String getCustomAttributeValue(String key)
    {
        return (String)this.customAttributes.get(key);
    }
    public boolean isExpired()
    {
        // A value of 0 or less means the license has no expiry; a positive value is compared with
        // System.currentTimeMillis, so it must be epoch milliseconds.
        long expDate = getExpDate();
        return expDate > 0 && expDate < System.currentTimeMillis();
    }
    void setSlipFilename(String slipPath)
    {
        // The path goes into the custom map, which is where getSlipFilename reads it back.
        customAttributes.put(ParamData.ATTR_SLIPFILENAME, slipPath);
    }
    public String getSlipFilename()
    {
        return getCustomAttributeValue(ParamData.ATTR_SLIPFILENAME);
    }
    public int hashCode()
    {
        // The hash uses only the product id, so all licenses for one product share it; equals is
        // not overridden and still compares identity.
        return getProductId();
    }
}
