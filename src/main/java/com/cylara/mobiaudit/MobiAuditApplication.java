/*
 * Holds fixed sets of language codes at application level.
 */
package com.cylara.mobiaudit;

import java.util.HashSet;

public class MobiAuditApplication extends MobiAuditSettings {


	public static final HashSet<String> SUPPORTED_LANGUAGES = new HashSet<String>( java.util.Arrays.asList("ar","bg","ca","cs","da","de","el","en","es","fi","fr","hr","it","ja","ko","nl","no","pt","pt_br","ru","sk","sl","sv","vi","zh") );
	/**
	 * A smaller subset of four codes, all of which are also in SUPPORTED_LANGUAGES.
	 */
	public static final HashSet<String> SHORT_LIST_LANGUAGES = new HashSet<String>( java.util.Arrays.asList("en","es","pt","zh") );


}
