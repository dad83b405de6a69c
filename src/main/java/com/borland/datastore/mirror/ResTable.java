package com.borland.datastore.mirror;

import com.borland.jb.util.StringArrayResourceBundle;

//$(locale=en)

public class ResTable extends StringArrayResourceBundle {
	
	private static String[] defaultStrings = {
/*00000*/  "Cannot update {0} for {1} mirror",   // %00000: cannot update {0} for {1} mirror
/*00001*/  "{0} cannot have type set to {1} and {2} set to {3}",   // %00001: {0} cannot have type set to {1} and {2} set to {3}
/*00002*/  "Use DB_ADMIN.SET_PRIMARY_MIRROR() to change the primary mirror",   // %00002: use DB_ADMIN.SET_PRIMARY_MIRROR() to change the primary mirror
/*00003*/  "Unexpected error occurred closing mirror:\n",   // %00003: unexpected error occurred closing mirror:\n
/*00004*/  "Cannot detach from {0} because it is not attached to any other mirror", // %00004: cannot detach from {0} because it is not attached to any other mirror
/*00005*/  "Failed to make MirrorSynch ready:  {0}",
/*00006*/  "Set primary mirror failed",  // %00006: set primary mirror failed
/*00007*/  "Cannot find mirror with {0} column value of {1}",   // %00007: cannot find mirror with {0} column value of {1}
/*00008*/  "Cannot synchronize {0} mirror",   // %00008: cannot synchronize {0} mirror
/*00009*/  "Need to write to at least {0} mirrors.  One or more cannot be written to:\n",   // %00009: need to write to at least {0} mirrors.  One or more cannot be written to:\n
/*00010*/  "{0} already is the primary mirror",    // %00010: {0} already is the primary mirror
/*00011*/  "Mirror schedule item set to null for {0} mirror",
/*00012*/  "Cannot make {0} instant synch mirror ready because it is of type {1} when it needs to be of type {2}",
/*00013*/  "{0} database must be open with a remote connection to perform this operation",
/*00014*/  "MirrorSynch is now attached and ready:  {0}\n{1} ready MirrorSynchs.  {2} required.",
/*00015*/  "Cannot attach to {0}\n\nwith:\n{1}\n\nBecause it is already attached by:\n{2}\n\n",
/*00016*/  "Cannot update anchor for the {0}",
/*00017*/  "Cannot connect to primary mirror",
/*00018*/  "{0} does not exist in {1}",
/*00019*/  "{0} has an invalid type of {1}.  Use {2}, {3}, or {4}",
/*00020*/  "{0} is no longer attached.  This mirror could be in the process of a shutdown or failover operation",
/*00021*/  "Attach timeout",  // %00021: attach timeout
/*00022*/  "Retrying...",  // %00022: retrying...
/*00023*/  "A mirror of type {0} already exists",
/*00024*/  "Cannot attach during fail over or when the primary mirror is being changed",  // %00024: cannot attach during fail over or when the primary mirror is being changed
/*00025*/  "Fail over recently failed for this mirror",    // %00025: fail over recently failed for this mirror
/*00026*/  "{0} mirror was not born from this primary mirror.  Birth stamps do not match:  {1} != {2}", // %00026: birth stamp mismatch between primary and another mirror
/*00027*/  "{0} cannot attach to {1} because it has newer log files",
/*00028*/  "One or more failover mirrors can no longer be accessed",   // %00028: one or more failover mirrors can no longer be accessed
/*00029*/  "The following mirror has been shutdown:\n{0}",
/*00030*/  "Unexpected failure to read:  {0}", // %00030: unexpected failure to read
/*00031*/  "Cannot change mirror type from {0} to {1} for an existing mirror", // %00031: cannot change mirror type from {0} to {1} for an existing mirror
/*00032*/  "Fail over is disabled because there is no primary mirror configured", // %00032: fail over is disabled because there is no primary mirror configured
/*00033*/  "Unexpected condition:  Transaction log files out of synch between these two mirrors:\n{0}\n{1}",
/*00034*/  "Cannot initialize during fail over", // %00034: cannot initialize during fail over
/*00035*/  "Mirror {0}: Too few blocks written: x{1} < x{2}", // %00035: mirror {0}: too few blocks written: x{1} < x{2}
/*00036*/  "{0} database is not a mirror", // %00036: {0} database is not a mirror
/*00037*/  "Unexpected error while detaching from {0}", // %00037: unexpected error while detaching from {0}
/*00038*/  "Cannot synchronize {0} with {1}", // %00038: cannot synchronize {0} with {1}
/*00039*/  "Cannot synch from a directory mirror to the {0} mirror",   // %00039: cannot synch from a directory mirror to the {0} mirror
/*00040*/  "Cannot set {0} as new primary mirror", // %00040: cannot set {0} as new primary mirror
/*00041*/  "Cannot verify consistent mirror configuration with {0} mirror", // %00041: cannot verify consistent mirror configuration with {0} mirror
/*00042*/  "{0} is an unrecognized mirror property", // %00042: {0} is an unrecognized mirror property
/*00043*/  "Cannot drop primary mirror while other mirrors exist", // %00043: mirror cannot be dropped while other mirrors exist
/*00044*/  "Invalid value for {0}:\n{1}",  // %00044: invalid value for
/*00045*/  "Cannot synch the primary mirror",  // %00045: cannot synch the primary mirror
/*00046*/  "Log files are incompatable with the {0} mirror.\nThis may be due to having more than one primary mirrors.",
/*00047*/  "Scheduled synchronization of {0}\nFailed due to the following error:\n",
/*00048*/  "{0} cannot attach to {1} because it has a different birth stamp",
/*00049*/  "Cannot detach from {0}\nbecause it is attached to a different mirror:  {1}",
/*00050*/  "Ignored attempt to fail over to a mirror that is already the primary:  {0}",
/*00051*/  "Can only alter {0} table using the primary mirror",   // %00051: can only alter {0} table using the primary mirror
/*00052*/  "A mirror of type {0} must be added to {1} first",
/*00053*/  "Cannot attach to {0} because it is already the primary mirror", // %00053: cannot attach to {0} because it is already the primary mirror
/*00054*/  "{0} mirror is newer than the primary mirror",
/*00055*/  "No value specified for {0} property",    // %00055: no value specified for {0} property
/*00056*/  "Failed fail over to:  {0}",
/*00057*/  "Only {0} mirrors attached to when at least {1} mirrors need to be attached.  Use DB_ADMIN.VALIDATE_PRIMARY_MIRROR() to override this restriction.",
/*00058*/  "Cannot bring {0} mirror up to date:  x{1} != x{2}",
/*00059*/  "{0} mirror id is not the id for {1} mirror",
/*00060*/  "Must open {0} primary mirror with readOnly set to true because the {1} mirror is more current and has {2} as its primary mirror",
/*00061*/  "{0} is already attached to {1}",
/*00062*/  "Database file copy time for mirror creation:  {0}",
/*00063*/  "Error demoting primary:\n",  // error demoting primary
/*00064*/  "{0} must be set for mirror create operations",
/*00065*/  "Cannot fail over to {0}\nbecause only {1} mirrors could be attached when {2} were needed",
/*00066*/  "Attached to {0} after {1} tries",
/*00067*/  "Block contents must be equal for block at:  {0}",
/*00068*/  "Mirror {0}: Write for block x{1} expected to be >= x{2}", // mirror x: Write for block x#... expected to be >= x#...
/*00069*/  "Cannot attach to {0}.  Operation will be retried",
/*00070*/  "{0} Cannot synchronize {1} because the primary mirror has not attached to it.\nMake sure the {2} mirror is running",
/*00071*/  "Cannot attach to:  {0}",  // cannot attach to
/*00072*/  "Mirror is already attached",    // mirror is already attached
/*00073*/  "Cannot read log file block:  {0} for:\n{1}",
/*00074*/  "Database log file copy time for mirror creation:  {0}",
/*00075*/  "Completed fail over to:  {0}",
/*00076*/  "Invalid end of Log:  {0}",  // invalid end of log
/*00077*/  "High availability license required for this feature",   // high availability license required for this feature
/*00078*/  "Fail over is disabled because there are less than three mirrors that have the {0} property set to true",
/*00079*/  "Error attempting to instant synch with {0}:", // error attempting to instant synch with {0} mirror
/*00080*/  "Cannot attach to {0}",
/*00081*/  "Unexepected condition:  {0} mirror is more recent than the primary mirror:  {1}", // {0} mirror is more recent than the primary mirror: {1}
/*00082*/  "MirrorSynch failure:  {0}",

	};

	
	public ResTable() {
		// The static array is shared by every instance and is never copied, so editing it changes
		// the English text everywhere.
		strings = defaultStrings;
	}
}
