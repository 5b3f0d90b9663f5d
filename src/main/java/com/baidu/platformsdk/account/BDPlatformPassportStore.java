/*
 * Persists login passports as JSON arrays encoded by DataCodec into private app files, one file
 * per account type, capped at five passports per file. Every public operation is synchronized: it
 * maps an account type to a file name, loads that file into a fresh list, changes or searches the
 * list, and writes it back only when something changed. Each operation handles an internal list
 * first and then an external list with the same steps. Auto-login and manual-login lookups merge
 * the two lists and prefer the more recently refreshed copy of the same user. The uidPreferType
 * set by init decides which files the auto-login and existence checks read.
 */
package com.baidu.platformsdk.account;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.account.coder.AutoLoginToken;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.protocol.codec.DataCodec;
import com.baidu.platformsdk.utils.AppUtils;
import com.baidu.platformsdk.utils.ExternalStorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Keeps login passports in encoded local files, one file per account type
final class BDPlatformPassportStore {

	/**
	 * Upper bound on passports kept per file; updatePassportCausedByNewPassport drops the oldest
	 * entry to stay within it, and lists are presized from it.
	 */
	private static final int MAX_PASSPORT_COUNT = 5;

	/**
	 * Private file names per account type; the type-based methods map type 0, 2 and 1 to the first
	 * three, and only syncNewLoginUser maps type 4 to the auth file.
	 */
	private static final String BAIDU_ACCOUNT_FILE_NAME = "bdp_bd";
	private static final String BY91_ACCOUNT_FILE_NAME = "bdp_91";
	private static final String BRIDETRA_ACCOUNT_FILE_NAME = "bdp_dk";
	private static final String AUTH_ACCOUNT_FILE_NAME = "bdp_auth";
	
	/**
	 * Directory name that externalDirPath appends to the external storage root.
	 */
	private static final String EXTERNAL_DIR = "com.baidu.plaformsdk";
	
	/**
	 * Chooses which account files loadAutoLoginPassport and existPassport read; it stays 0 (all
	 * four files) until init sets it.
	 */
	private int uidPreferType;
	
	/**
	 * Must run before the auto-login and existence methods, or they fall back to the default 0 and
	 * read every file.
	 */
	void init(Context context, int uidPreferType) {
		this.uidPreferType = uidPreferType;
	}
	
	boolean isAutoLogin(Context context) {
		// Gate for loadAutoLoginPassport; when disabled it returns null without touching any file.
		return AppUtils.isAutoLoginEnabled(context);
	}
	
	synchronized BDPlatformPassport getPassport(Context context, AutoLoginToken token) {
		List<BDPlatformPassport> internalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		List<BDPlatformPassport> externalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
				
		String passportFileName = null;
		
		// Only types 0, 2 and 1 map to a file here; any other type, including 4, leaves the name
		// null and the method returns null.
		int tokenType = token.getAccountType();
		if (tokenType == 0) {
			passportFileName = BAIDU_ACCOUNT_FILE_NAME;
		} else if (tokenType == 2) {
			passportFileName = BY91_ACCOUNT_FILE_NAME;
		} else if (tokenType == 1) {
			passportFileName = BRIDETRA_ACCOUNT_FILE_NAME;
		}
		
		if (TextUtils.isEmpty(passportFileName)) {
			return null;
		}
		
		loadInternalPassport(context, internalPassportList, passportFileName);
		
		// Scans from the end because updatePassportCausedByNewPassport appends new or replaced
		// passports, so the most recently stored match wins; the internal list is searched before
		// the external one.
		for (int i = internalPassportList.size() - 1; i >= 0; --i) {
			BDPlatformPassport passport = internalPassportList.get(i);
			if (passport.getAutoLoginToken().matches(token)) {
				return passport;
			}
		}
		
		loadExternalPassport(context, externalPassportList, passportFileName);
		
		for (int i = externalPassportList.size() - 1; i >= 0; --i) {
			BDPlatformPassport passport = externalPassportList.get(i);
			if (passport.getAutoLoginToken().matches(token)) {
				return passport;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes every passport matching the token from both stores, rewriting a store only when at
	 * least one entry was removed so untouched files are not rewritten.
	 */
	synchronized void deletePassport(Context context, AutoLoginToken token) {
		List<BDPlatformPassport> internalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		List<BDPlatformPassport> externalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		boolean needSave;
		
		String passportFileName = null;
		
		int tokenType = token.getAccountType();
		if (tokenType == 0) {
			passportFileName = BAIDU_ACCOUNT_FILE_NAME;
		} else if (tokenType == 2) {
			passportFileName = BY91_ACCOUNT_FILE_NAME;
		} else if (tokenType == 1) {
			passportFileName = BRIDETRA_ACCOUNT_FILE_NAME;
		}
		
		if (TextUtils.isEmpty(passportFileName)) {
			return;
		}
		
		loadInternalPassport(context, internalPassportList, passportFileName);
		
		needSave = deletePassport(internalPassportList, token);
		if (needSave) {
			saveInternalPassport(context, internalPassportList, passportFileName);
		}
		
		loadExternalPassport(context, externalPassportList, passportFileName);
		
		needSave = deletePassport(externalPassportList, token);
		if (needSave) {
			saveExternalPassport(context, externalPassportList, passportFileName);
		}
	}
	
	/**
	 * Walks backward so remove(i) never shifts an index not yet visited; all matches are removed,
	 * not just the first, and the result says whether the list changed.
	 */
	private boolean deletePassport(List<BDPlatformPassport> passportList, AutoLoginToken token) {
		boolean needSave = false;
		for (int i = passportList.size() - 1; i >= 0; --i) {
			BDPlatformPassport existPassport = passportList.get(i);
			if (existPassport.getAutoLoginToken().matches(token)) {
				passportList.remove(i);
				needSave = true;
			}
		}
		
		return needSave;
	}
	
	/**
	 * Same flow as the token-based delete, but matches by account name; unmapped types return
	 * before any file is read.
	 */
	synchronized void deletePassport(Context context, int tokenType, String accountName) {
		List<BDPlatformPassport> internalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		List<BDPlatformPassport> externalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		boolean needSave;
		
		String passportFileName = null;
		
		if (tokenType == 0) {
			passportFileName = BAIDU_ACCOUNT_FILE_NAME;
		} else if (tokenType == 2) {
			passportFileName = BY91_ACCOUNT_FILE_NAME;
		} else if (tokenType == 1) {
			passportFileName = BRIDETRA_ACCOUNT_FILE_NAME;
		}
		
		if (TextUtils.isEmpty(passportFileName)) 
			return;
		
		
		loadInternalPassport(context, internalPassportList, passportFileName);
		
		needSave = deletePassport(internalPassportList, accountName);
		if (needSave) {
			saveInternalPassport(context, internalPassportList, passportFileName);
		}
		
		loadExternalPassport(context, externalPassportList, passportFileName);
		
		needSave = deletePassport(externalPassportList, accountName);
		if (needSave) {
			saveExternalPassport(context, externalPassportList, passportFileName);
		}
	}
	
	
	/**
	 * A passport is removed if either its account name or its local account name equals
	 * accountName, which must be non-null because equals is called on it.
	 */
	private boolean deletePassport(List<BDPlatformPassport> passportList, String accountName) {
		boolean needSave = false;
		for (int i = passportList.size() - 1; i >= 0; --i) {
			BDPlatformPassport existPassport = passportList.get(i);
			if (accountName.equals(existPassport.getAccountName()) 
					|| accountName.equals(existPassport.getLocalAccountName())) {
				passportList.remove(i);
				needSave = true;
			}
		}
		
		return needSave;
	}
	
	// ///////////////////////////--------AutoLogin--------/////////////////////////////////////////////
	synchronized BDPlatformPassport loadAutoLoginPassport(Context context) {
		// Returns null at once when auto-login is disabled, so no file is read in that case.
		if (!isAutoLogin(context)) {
			return null;
		}
		// Sized for several files because the loads below append into one shared list per store
		// rather than clearing it.
		List<BDPlatformPassport> internalPassportlist = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT * 3);
		List<BDPlatformPassport> externalPassportlist = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT * 3);
		
		// uidPreferType decides which account files take part: 0 reads all four, 2 reads Baidu and
		// 91, 1 reads Baidu, Bridetra and auth, 4 reads Baidu and auth. Any other value loads
		// nothing, so the result is null.
		if (uidPreferType == 0) {
			loadInternalPassport(context, internalPassportlist, BAIDU_ACCOUNT_FILE_NAME);
			loadInternalPassport(context, internalPassportlist, BY91_ACCOUNT_FILE_NAME);
			loadInternalPassport(context, internalPassportlist, BRIDETRA_ACCOUNT_FILE_NAME);
			loadInternalPassport(context, internalPassportlist, AUTH_ACCOUNT_FILE_NAME);
			loadExternalPassport(context, externalPassportlist, BAIDU_ACCOUNT_FILE_NAME);
			loadExternalPassport(context, externalPassportlist, BY91_ACCOUNT_FILE_NAME);
			loadExternalPassport(context, externalPassportlist, BRIDETRA_ACCOUNT_FILE_NAME);
			loadExternalPassport(context, externalPassportlist, AUTH_ACCOUNT_FILE_NAME);
		} else if (uidPreferType == 2) {
			loadInternalPassport(context, internalPassportlist, BAIDU_ACCOUNT_FILE_NAME);
			loadInternalPassport(context, internalPassportlist, BY91_ACCOUNT_FILE_NAME);
			loadExternalPassport(context, externalPassportlist, BAIDU_ACCOUNT_FILE_NAME);
			loadExternalPassport(context, externalPassportlist, BY91_ACCOUNT_FILE_NAME);
		} else if (uidPreferType == 1) {
			loadInternalPassport(context, internalPassportlist, BAIDU_ACCOUNT_FILE_NAME);
			loadInternalPassport(context, internalPassportlist, BRIDETRA_ACCOUNT_FILE_NAME);
			loadInternalPassport(context, internalPassportlist, AUTH_ACCOUNT_FILE_NAME);
			loadExternalPassport(context, externalPassportlist, BAIDU_ACCOUNT_FILE_NAME);
			loadExternalPassport(context, externalPassportlist, BRIDETRA_ACCOUNT_FILE_NAME);
			loadExternalPassport(context, externalPassportlist, AUTH_ACCOUNT_FILE_NAME);
		}

		// A separate if rather than else-if, but since uidPreferType holds one value it still runs
		// only when none of the branches above did.
		if (uidPreferType == 4) {
			loadInternalPassport(context, internalPassportlist, BAIDU_ACCOUNT_FILE_NAME);
			loadInternalPassport(context, internalPassportlist, AUTH_ACCOUNT_FILE_NAME);
			loadExternalPassport(context, externalPassportlist, BAIDU_ACCOUNT_FILE_NAME);
			loadExternalPassport(context, externalPassportlist, AUTH_ACCOUNT_FILE_NAME);
		}

		// The merged result keeps a passport only if it still holds an auto-login sign; otherwise
		// null.
		return filterAutoLoginPassport(internalPassportlist, externalPassportlist);
	}
	
	/**
	 * Reads only the internal Baidu file and returns the first passport in file order that is a
	 * guest and still has an auto-login sign, or null.
	 */
	synchronized BDPlatformPassport loadGuestAutoLoginPassport(Context context) {
		List<BDPlatformPassport> internalPassportlist = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT * 3);
		loadInternalPassport(context, internalPassportlist, BAIDU_ACCOUNT_FILE_NAME);
		
		for (int i = 0; i < internalPassportlist.size(); ++i) {
			BDPlatformPassport localPassport = internalPassportlist.get(i);
			if (localPassport.autoLoginSignExist()
					&& localPassport.isGuest()) {
				return localPassport;
			}
		}
		
		return null;
	}
	
	
	// passportType bit 1: internal files, bit 2: external files
	synchronized boolean existPassport(Context context, int passportType) {
		// Both lists accumulate across the checks below, and || stops at the first check that
		// finds entries; passportType 3 checks internal then external, while 0 or an unknown
		// uidPreferType returns false.
		List<BDPlatformPassport> internalPassportIdlist = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT * 3);
		List<BDPlatformPassport> externalPassportIdlist = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT * 3);
		
		if (uidPreferType == 0) {
			if ((passportType & 1) != 0) {
				if (existInternalPassport(context, internalPassportIdlist, BAIDU_ACCOUNT_FILE_NAME)
						|| existInternalPassport(context, internalPassportIdlist, BY91_ACCOUNT_FILE_NAME)
						|| existInternalPassport(context, internalPassportIdlist, BRIDETRA_ACCOUNT_FILE_NAME)
						|| existInternalPassport(context, internalPassportIdlist, AUTH_ACCOUNT_FILE_NAME)) {
					return true;
				}
			}
			
			if ((passportType & 2) != 0) {
				if (existExternalPassport(context, externalPassportIdlist, BAIDU_ACCOUNT_FILE_NAME)
						|| existExternalPassport(context, externalPassportIdlist, BY91_ACCOUNT_FILE_NAME)
						|| existExternalPassport(context, externalPassportIdlist, BRIDETRA_ACCOUNT_FILE_NAME)
						|| existExternalPassport(context, internalPassportIdlist, AUTH_ACCOUNT_FILE_NAME)) {
					return true;
				}
			}
		} else if (uidPreferType == 2) {
			if ((passportType & 1) != 0) {
				if (existInternalPassport(context, internalPassportIdlist, BAIDU_ACCOUNT_FILE_NAME)
						|| existInternalPassport(context, internalPassportIdlist, BY91_ACCOUNT_FILE_NAME)) {
					return true;
				}
			}
			
			if ((passportType & 2) != 0) {
				if (existExternalPassport(context, externalPassportIdlist, BAIDU_ACCOUNT_FILE_NAME)
						|| existExternalPassport(context, externalPassportIdlist, BY91_ACCOUNT_FILE_NAME)) {
					return true;
				}
			}
		} else if (uidPreferType == 1) {
			if ((passportType & 1) != 0) {
				if (existInternalPassport(context, internalPassportIdlist, BAIDU_ACCOUNT_FILE_NAME)
						|| existInternalPassport(context, internalPassportIdlist, BRIDETRA_ACCOUNT_FILE_NAME)
						|| existInternalPassport(context, internalPassportIdlist, AUTH_ACCOUNT_FILE_NAME)) {
					return true;
				}
			}
			
			if ((passportType & 2) != 0) {
				if (existExternalPassport(context, externalPassportIdlist, BAIDU_ACCOUNT_FILE_NAME)
						|| existExternalPassport(context, externalPassportIdlist, BRIDETRA_ACCOUNT_FILE_NAME)
						|| existExternalPassport(context, internalPassportIdlist, AUTH_ACCOUNT_FILE_NAME)) {
					return true;
				}
			}
		} else if (uidPreferType == 4) {
			if ((passportType & 1) != 0) {
				if (existInternalPassport(context, internalPassportIdlist, BAIDU_ACCOUNT_FILE_NAME)
						|| existInternalPassport(context, internalPassportIdlist, AUTH_ACCOUNT_FILE_NAME)) {
					return true;
				}
			}
			
			if ((passportType & 2) != 0) {
				if (existExternalPassport(context, externalPassportIdlist, BAIDU_ACCOUNT_FILE_NAME)
						|| existExternalPassport(context, externalPassportIdlist, AUTH_ACCOUNT_FILE_NAME)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True when the list is non-empty after loading, which also counts entries left by earlier
	 * loads into the same list.
	 */
	private boolean existInternalPassport(Context context, List<BDPlatformPassport> internalPassportlist, String passportFileName) {
		loadInternalPassport(context, internalPassportlist, passportFileName);
		if (internalPassportlist.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	private boolean existExternalPassport(Context context, List<BDPlatformPassport> externalPassportlist, String passportFileName) {
		loadExternalPassport(context, externalPassportlist, passportFileName);
		if (externalPassportlist.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Orders passports holding an auto-login sign first, then newest refresh time first; for
	 * example, a signed passport refreshed at 50 sorts ahead of an unsigned one refreshed at 90.
	 */
	private static void prioritySortByAutoLoginSign(List<BDPlatformPassport> list) {
		Collections.sort(list, new Comparator<BDPlatformPassport>() {
			public int compare(BDPlatformPassport p1, BDPlatformPassport p2) {
				if (p1.autoLoginSignExist() && !p2.autoLoginSignExist()) {
					return -1;
				} else if (!p1.autoLoginSignExist() && p2.autoLoginSignExist()) {
					return 1;
				}
				
				long refreshMillis1 = p1.getRefreshMillis();
				long refreshMillis2 = p2.getRefreshMillis();
				
				if (refreshMillis1 > refreshMillis2) {
					return -1;
				} else if (refreshMillis1 < refreshMillis2) {
					return 1;
				}
				
				return 0;
			}
		});
	}
	
	
	/**
	 * Sorts newest first by refresh time; Collections.sort is stable, so equal times keep their
	 * loaded order.
	 */
	private static void prioritySortByRefreshMillis(List<BDPlatformPassport> list) {
		Collections.sort(list, new Comparator<BDPlatformPassport>() {
			public int compare(BDPlatformPassport p1, BDPlatformPassport p2) {
				long refreshMillis1 = p1.getRefreshMillis();
				long refreshMillis2 = p2.getRefreshMillis();
				if (refreshMillis1 > refreshMillis2) {
					return -1;
				} else if (refreshMillis1 < refreshMillis2) {
					return 1;
				}
				
				return 0;
			}
		});
	}
	
	/**
	 * Picks one auto-login candidate from both stores and may copy the local account name or BDUSS
	 * between the two copies of the chosen user in memory; nothing is saved here.
	 */
	private BDPlatformPassport filterAutoLoginPassport(List<BDPlatformPassport> internalList, List<BDPlatformPassport> externalList) {
		BDPlatformPassport internalPassport = null;
		int size = internalList.size();
		// With no internal passports, the external list is sorted sign-first, so the first signed
		// entry is also the newest signed one.
		if (size <= 0) { // Internal passport is empty
			prioritySortByAutoLoginSign(externalList);
			// choose valid external passport
			for (int i = 0; i < externalList.size(); ++i) {
				BDPlatformPassport externalPassport = externalList.get(i);
				if (externalPassport.autoLoginSignExist()) {
					return externalPassport;
				}
			}
			
			return null;
		}
			
		// filter sub passport
		prioritySortByRefreshMillis(internalList);
		// After the sort, index 0 is the newest internal passport, and only that one is compared
		// with the external list.
		internalPassport = internalList.get(0);
		long newestInternalMillis = internalPassport.getRefreshMillis();
		BDPlatformPassport resultPassport = null;
		for (int i = 0; i < externalList.size(); ++i) {
			BDPlatformPassport externalPassport = externalList.get(i);
			// Only the first external passport of the same user is considered, since the loop
			// breaks after it.
			if (internalPassport.isEqualUser(externalPassport)) {
				long newestExternalMillis = externalPassport.getRefreshMillis();
				// A tie goes to the internal copy; for example, internal refresh 100 against
				// external 120 picks the external copy, which then receives the internal local
				// name and BDUSS if its own are empty.
				if (newestInternalMillis >= newestExternalMillis) {
					resultPassport = internalPassport;
					if (TextUtils.isEmpty(resultPassport.getLocalAccountName())
							&& !TextUtils.isEmpty(externalPassport.getLocalAccountName())) {
						resultPassport.setLocalAccountName(externalPassport.getLocalAccountName());
					}
					// copy from external to internal --- change bduss priority
					if (TextUtils.isEmpty(resultPassport.getBaiduBDUSS()) 
							&& !TextUtils.isEmpty(externalPassport.getBaiduBDUSS())) {
						resultPassport.setBaiduBDUSS(externalPassport.getBaiduBDUSS(), externalPassport.getBdussPriority());
					}
				} else {
					resultPassport = externalPassport;
					
					// copy from internal to external --- change bduss priority
					if (!TextUtils.isEmpty(internalPassport.getLocalAccountName())
							&& TextUtils.isEmpty(externalPassport.getLocalAccountName())) {
						externalPassport.setLocalAccountName(internalPassport.getLocalAccountName());
					}
					if (!TextUtils.isEmpty(internalPassport.getBaiduBDUSS()) 
							&& TextUtils.isEmpty(externalPassport.getBaiduBDUSS())) {
						externalPassport.setBaiduBDUSS(internalPassport.getBaiduBDUSS(), internalPassport.getBdussPriority());
					}
				}
				
				break;
			}
		}
		
		// No external copy of the same user: the newest internal passport is the candidate.
		if (resultPassport == null) {
			resultPassport = internalPassport;
		}
		
		// The candidate is returned only if it still carries an auto-login sign; a cleared sign
		// yields null rather than an older passport.
		if (resultPassport.autoLoginSignExist()) {
			return resultPassport;
		}
		return null;
	}
	
	/**
	 * Orders passports that have an account name first, then newest first, which
	 * filterManualLoginPassport relies on to stop early.
	 */
	private void prioritySortByAccountName(List<BDPlatformPassport> passportList) {
		Collections.sort(passportList, new Comparator<BDPlatformPassport>() {
			public int compare(BDPlatformPassport p1, BDPlatformPassport p2) {
				if (p1.accountNameExist() && !p2.accountNameExist()) {
					return -1;
				} else if (!p1.accountNameExist() && p2.accountNameExist()) {
					return 1;
				}
				
				long refreshMillis1 = p1.getRefreshMillis();
				long refreshMillis2 = p2.getRefreshMillis();
				if (refreshMillis1 > refreshMillis2) {
					return -1;
				} else if (refreshMillis1 < refreshMillis2) {
					return 1;
				}
				
				return 0;
			}
		});
	}
	
	/**
	 * Builds the list shown for manual login from the internal passports only, filling them in
	 * from same-user external copies; guests are left out.
	 */
	private List<BDPlatformPassport> filterManualLoginPassport(List<BDPlatformPassport> internalPassportList, List<BDPlatformPassport> externalPassportList) {
		List<BDPlatformPassport> manualLoginList = new ArrayList<BDPlatformPassport>(internalPassportList.size());
		
		// filter priority
		prioritySortByAccountName(internalPassportList); // set high priority to valid account name
		
		// Each internal passport is visited in sorted order, so the result is also newest first
		// among named passports.
		for (int i = 0; i < internalPassportList.size(); ++i) {
			BDPlatformPassport internalPassport = internalPassportList.get(i);
			// Sorting placed all nameless passports at the end, so the first one means no later
			// entry has a name either.
			if (!internalPassport.accountNameExist()) {
				break;
			}
			if (internalPassport.isGuest()) {
				continue;
			}
			manualLoginList.add(internalPassport);
			
			// filter sub passport
			long newInternalMillis = internalPassport.getRefreshMillis();
			for (int j = 0; j < externalPassportList.size(); ++j) {
				BDPlatformPassport externalPassport = externalPassportList.get(j);
				if (internalPassport.isEqualUser(externalPassport)) {
					long newExternalMillis = externalPassport.getRefreshMillis();
					// A newer external copy replaces the token and BDUSS on the internal object;
					// the empty-field copies below still run for ties and older copies.
					if (newInternalMillis < newExternalMillis) {
						internalPassport.setAutoLoginToken(externalPassport.getAutoLoginToken());
						// external passport is newer: take its token and bduss
						internalPassport.setBaiduBDUSS(externalPassport.getBaiduBDUSS(), externalPassport.getBdussPriority());
					}
					// copy from external to internal
					if (TextUtils.isEmpty(internalPassport.getLocalAccountName())
							&& !TextUtils.isEmpty(externalPassport.getLocalAccountName())) {
						internalPassport.setLocalAccountName(externalPassport.getLocalAccountName());
					}
					// copy from external to internal --- change bduss priority
					if (TextUtils.isEmpty(internalPassport.getBaiduBDUSS()) 
							&& !TextUtils.isEmpty(externalPassport.getBaiduBDUSS())) {
						internalPassport.setBaiduBDUSS(externalPassport.getBaiduBDUSS(), externalPassport.getBdussPriority());
					}
					break;
				}
			}
		}
		
		return manualLoginList;
	}
	
	
	/**
	 * Unmapped types, including 4, load nothing and yield an empty list rather than null.
	 */
	synchronized List<BDPlatformPassport> loadManualLoginPassport(Context context, int tokenType) {
		List<BDPlatformPassport> internalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		List<BDPlatformPassport> externalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		String passportFileName = null;
		
		if (tokenType == 0) {
			passportFileName = BAIDU_ACCOUNT_FILE_NAME;
		} else if (tokenType == 2) {
			passportFileName = BY91_ACCOUNT_FILE_NAME;
		} else if (tokenType == 1) {
			passportFileName = BRIDETRA_ACCOUNT_FILE_NAME;
		}
		
		if (!TextUtils.isEmpty(passportFileName)) {
			loadInternalPassport(context, internalPassportList, passportFileName);
			loadExternalPassport(context, externalPassportList, passportFileName);
		}
		
		
		return filterManualLoginPassport(internalPassportList, externalPassportList);
	}

	
	/**
	 * Stores the new login as a passport in both stores and copies any preserved local account
	 * name and BDUSS back into newLoginUser; returns false only when sync is skipped or the type
	 * has no file.
	 */
	synchronized boolean syncNewLoginUser(Context context, LoginUser newLoginUser, long newRefreshMillis) {
		if (newLoginUser.skipPassportSync()) {
			return false;
		}
		
		int tokenType = newLoginUser.getAutoLoginToken().getAccountType();
		List<BDPlatformPassport> internalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		List<BDPlatformPassport> externalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		// One passport object is built and added to both lists, so changes made while merging into
		// the internal list carry over to the external step.
		BDPlatformPassport passport = BDPlatformPassport.newInstance(newLoginUser, newRefreshMillis);
		
		String passportFileName = null;
		
		if (tokenType == 0) {
			passportFileName = BAIDU_ACCOUNT_FILE_NAME;
		} else if (tokenType == 2) {
			passportFileName = BY91_ACCOUNT_FILE_NAME;
		} else if (tokenType == 1) {
			passportFileName = BRIDETRA_ACCOUNT_FILE_NAME;
		} else if (tokenType == 4) {
			passportFileName = AUTH_ACCOUNT_FILE_NAME;
		}
		
		if (TextUtils.isEmpty(passportFileName)) {
			return false;
		}
		
		/* Internal */
		loadInternalPassport(context, internalPassportList, passportFileName);
		
		// May fill the new passport's local account name and BDUSS from an older passport of the
		// same user before the internal file is rewritten.
		updatePassportCausedByNewPassport(internalPassportList, passport);
		
		// The internal file is always rewritten here; after it, the preserved local name and BDUSS
		// are copied into newLoginUser.
		saveInternalPassport(context, internalPassportList, passportFileName);
		
		// update local account name
		boolean copied = syncLocalAccountName(passport, newLoginUser);
		// update bduss
		syncBaiduBDUSS(passport, newLoginUser);
		
		/* External */
		if (!newLoginUser.isExternalSyncEnabled()) {
			// When external sync is off, the internal result is final and the external store is
			// left untouched.
			return true;
		}
		loadExternalPassport(context, externalPassportList, passportFileName);
		
		// The same passport object may pick up further fields from a same-user external entry, so
		// the copy back to newLoginUser below repeats.
		updatePassportCausedByNewPassport(externalPassportList, passport);
		
		saveExternalPassport(context, externalPassportList, passportFileName);
		
		// The local name is copied again only if the internal step did not already set it; BDUSS
		// is always re-copied so an external value can overwrite it.
		if (!copied) {
			syncLocalAccountName(passport, newLoginUser);
		}
		
		syncBaiduBDUSS(passport, newLoginUser);
		
		return true;
	}
	
	/**
	 * Copies the passport's local account name into the user only when the user has none and the
	 * passport has one, and reports whether it copied.
	 */
	private static boolean syncLocalAccountName(BDPlatformPassport passport, LoginUser newAccount) {
		boolean syncedByAccountName = false;
		
		String passportLocalAccountName = passport.getLocalAccountName();
		
		if (TextUtils.isEmpty(newAccount.getLocalAccountName())
				&& !TextUtils.isEmpty(passportLocalAccountName)) {
			newAccount.setLocalAccountName(passportLocalAccountName);
			syncedByAccountName = true;
		}
		
		return syncedByAccountName;
	}

	// Sync bduss to LoginUser
	private static boolean syncBaiduBDUSS(BDPlatformPassport passport, LoginUser newLoginUser) {
		// A non-empty passport BDUSS always overwrites the user's value; an empty one leaves the
		// user unchanged.
		boolean synced = false;

		String passportBdussCookie = passport.getBaiduBDUSS();
		if (!TextUtils.isEmpty(passportBdussCookie)) {
			newLoginUser.setBduss(passportBdussCookie);
			synced = true;
		}

		return synced;
	}
	
	// replace the passport of the same user, else add it, dropping the oldest one when the list is full
	private void updatePassportCausedByNewPassport(List<BDPlatformPassport> passportList, BDPlatformPassport newPassport) {
		// find the old refresh passport
		long oldestMillis = Long.MAX_VALUE;
		// replacePosition marks an existing entry for the same user; oldestPosition tracks the
		// smallest refresh time seen before that entry, if any.
		int replacePosition = -1;
		int oldestPosition = -1;
		
		// Stops at the first same-user entry, so the oldest search covers only the entries before
		// it; the oldest is not needed in that case.
		for (int i = 0; i < passportList.size(); ++i) {
			BDPlatformPassport existPassport = passportList.get(i);
			if (existPassport.isEqualUser(newPassport)) {
				replacePosition = i;
				break;
			}
			
			// find the oldest position
			long existMillis = existPassport.getRefreshMillis();
			if (existMillis < oldestMillis) {
				oldestMillis = existMillis;
				oldestPosition = i;
			}
		}
		
		// The old entry is removed and the new one appended at the end, which moves the user to
		// the last position that end-first scans check first.
		if (replacePosition != -1) {
			// replace the old account, uid bduss
			BDPlatformPassport oldPassport = passportList.remove(replacePosition);
			passportList.add(newPassport);
			String newLocalAccountName = newPassport.getLocalAccountName();
			String oldLocalAccountName = oldPassport.getLocalAccountName();
			
			// Keeps the earlier local account name when the new login did not supply one.
			if (TextUtils.isEmpty(newLocalAccountName) && !TextUtils.isEmpty(oldLocalAccountName)) {
				newPassport.setLocalAccountName(oldLocalAccountName);
			}
			
			int type = newPassport.getAutoLoginToken().getAccountType();
			// Only for type 0, a higher-priority old BDUSS beats the new one; for example, new
			// priority 1 against old priority 3 with a stored BDUSS keeps the old BDUSS and
			// priority 3.
			if (type == 0) {
				String oldBaiduBDUSS = oldPassport.getBaiduBDUSS();
				// fix bduss priority ---- change bduss priority
				if (newPassport.getBdussPriority() < oldPassport.getBdussPriority() 
						&& !TextUtils.isEmpty(oldBaiduBDUSS))
				{
					newPassport.setBaiduBDUSS(oldBaiduBDUSS, oldPassport.getBdussPriority());
				}
			}
		} else if (oldestPosition != -1) {
			// With no same-user entry and a full list, the oldest entry is removed before
			// appending; for refresh times 10, 20, 5, 30 and 40, index 2 is dropped and the size
			// stays at five.
			if (passportList.size() >= MAX_PASSPORT_COUNT) {
				passportList.remove(oldestPosition);
				passportList.add(newPassport);
			} else {
				passportList.add(newPassport);
			}
		} else {
			// Reached for an empty list, or when every entry's refresh time equals Long.MAX_VALUE
			// so no oldest was recorded.
			passportList.add(newPassport);
		}
	}
	
	
	// clears the auto login sign of the first passport matching the token
	private boolean updatePassportCausedByAutoLoginSignInvalid(List<BDPlatformPassport> passportList, AutoLoginToken invalidToken, long refreshMillis) {
		// Only the first matching passport is changed, unlike deletePassport, which removes every
		// match.
		boolean needUpdate = false;

		for (int i = 0; i < passportList.size(); ++i) {
			BDPlatformPassport existPassport = passportList.get(i);
			AutoLoginToken autoLoginToken = existPassport.getAutoLoginToken();
			if (autoLoginToken.matches(invalidToken)) {
				// Clearing the sign keeps the passport for manual login but makes
				// filterAutoLoginPassport reject it; its refresh time is also updated.
				existPassport.setRefreshMillis(refreshMillis);
				autoLoginToken.setLoginSign("");
				needUpdate = true;
				break;
			}
		}
		
		return needUpdate;
	}
	
	/**
	 * Clears the auto-login sign of the matching passport in each store, rewriting a store only if
	 * it had a match; unmapped types such as 4 do nothing.
	 */
	synchronized void syncAutoLoginTokenInvalid(Context context, AutoLoginToken invalidToken, long refreshMillis) {
		List<BDPlatformPassport> internalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		List<BDPlatformPassport> externalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		boolean needSave = true;
		
		String passportFileName = null;
		
		int tokenType = invalidToken.getAccountType();
		if (tokenType == 0) {
			passportFileName = BAIDU_ACCOUNT_FILE_NAME;
		} else if (tokenType == 2) {
			passportFileName = BY91_ACCOUNT_FILE_NAME;
		} else if (tokenType == 1) {
			passportFileName = BRIDETRA_ACCOUNT_FILE_NAME;
		}
		
		if (TextUtils.isEmpty(passportFileName)) {
			return;
		}

		loadInternalPassport(context, internalPassportList, passportFileName);
		
		needSave = updatePassportCausedByAutoLoginSignInvalid(internalPassportList, invalidToken, refreshMillis);
		if (needSave) {
			saveInternalPassport(context, internalPassportList, passportFileName);
		}

		loadExternalPassport(context, externalPassportList, passportFileName);

		needSave = updatePassportCausedByAutoLoginSignInvalid(externalPassportList, invalidToken, refreshMillis);
		if (needSave) {
			saveExternalPassport(context, externalPassportList, passportFileName);
		}
	}
	
	
	// clears the bduss of the first passport matching the token
	private boolean updatePassportCausedByBdussInvalid(List<BDPlatformPassport> passportList, AutoLoginToken autoLoginToken, long refreshMillis) {
		// Updates the refresh time and clears the BDUSS on the first passport whose token matches,
		// reporting whether one was found.
		boolean needUpdate = false;

		for (int i = 0; i < passportList.size(); ++i) {
			BDPlatformPassport existPassport = passportList.get(i);
			if (existPassport.getAutoLoginToken().matches(autoLoginToken)) {
				existPassport.setRefreshMillis(refreshMillis);
				// clear bduss cookie cause of invalid
				existPassport.setBaiduBDUSS("", refreshMillis);
				needUpdate = true;
				break;
			}
		}				
		
		return needUpdate;
	}
	
	/**
	 * Same flow as syncAutoLoginTokenInvalid, but clears the stored BDUSS instead of the
	 * auto-login sign.
	 */
	synchronized void syncBdussInvalid(Context context, AutoLoginToken invalidToken, long refreshMillis) {
		List<BDPlatformPassport> internalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);
		List<BDPlatformPassport> externalPassportList = new ArrayList<BDPlatformPassport>(MAX_PASSPORT_COUNT);

		boolean needSave = true;
		
		String passportFileName = null;
		
		int tokenType = invalidToken.getAccountType();
		if (tokenType == 0) {
			passportFileName = BAIDU_ACCOUNT_FILE_NAME;
		} else if (tokenType == 2) {
			passportFileName = BY91_ACCOUNT_FILE_NAME;
		} else if (tokenType == 1) {
			passportFileName = BRIDETRA_ACCOUNT_FILE_NAME;
		}
		
		if (TextUtils.isEmpty(passportFileName)) {
			return;
		}
		// Internal
		loadInternalPassport(context, internalPassportList, passportFileName);
		
		needSave = updatePassportCausedByBdussInvalid(internalPassportList, invalidToken, refreshMillis);
		if (needSave) {
			saveInternalPassport(context, internalPassportList, passportFileName);
		}

		// External
		loadExternalPassport(context, externalPassportList, passportFileName);

		needSave = updatePassportCausedByBdussInvalid(externalPassportList, invalidToken, refreshMillis);
		if (needSave) {
			saveExternalPassport(context, externalPassportList, passportFileName);
		}
	}
	
	// Local internal file operation
	private void loadInternalPassport(Context context, List<BDPlatformPassport> list, String passportFileName) {
		// A missing or unreadable file ends in a caught exception with the list left as it was, so
		// callers treat it as holding no passports.
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(passportFileName);
			loadPassportFile(list, fis, true);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveInternalPassport(Context context, List<BDPlatformPassport> list, String passportFileName) {
		FileOutputStream fos = null;

		try {
			// Mode 0 is the private mode, which truncates the file, so the whole list is written
			// in place of the old contents.
			fos = context.openFileOutput(passportFileName, 0);
			savePassportFile(context, list, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole stream in 128-byte chunks, decodes it with DataCodec and appends one
	 * passport per JSON object; an empty decode result adds nothing.
	 */
	private void loadPassportFile(List<BDPlatformPassport> list, FileInputStream is, boolean encrypt)
			throws IOException, JSONException {
		int len;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[128];

		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		is.close();

		byte[] content = bos.toByteArray();

		String response = DataCodec.decode(content);

		if (TextUtils.isEmpty(response)) {
			return;
		}

		JSONArray jsonArray = new JSONArray(response);
		for (int i = 0; i < jsonArray.length(); i++) {
			// A non-object array element throws ClassCastException, which loadInternalPassport
			// catches; entries already appended stay in the list.
			JSONObject o = (JSONObject) jsonArray.get(i);
			BDPlatformPassport passport = BDPlatformPassport.newInstance(o);
			// Entries that BDPlatformPassport.newInstance rejects as null are skipped, so a partly
			// bad file still yields its valid passports.
			if (passport != null) {
				list.add(passport);
			}
		}
	}

	/**
	 * Serializes each passport with toJSONObject, skipping nulls, and writes the encoded array; an
	 * empty list is still encoded and written.
	 */
	private void savePassportFile(Context context, List<BDPlatformPassport> list, FileOutputStream os)
			throws IOException {
		JSONArray array = new JSONArray();

		for (int i = 0; i < list.size(); i++) {
			BDPlatformPassport localPassport = list.get(i);
			JSONObject o = BDPlatformPassport.toJSONObject(localPassport);
			if (o != null) {
				array.put(o);
			}
		}

		byte[] content = DataCodec.encode(array.toString());
		// If encoding returns null, nothing is written, and because the file was opened truncating
		// it is left empty.
		if (content != null) {
			os.write(content);
		}
		os.close();
	}

	// Local external file operation
	private void loadExternalPassport(Context context, List<BDPlatformPassport> list, String passportFileName) {
		
	}

	private void saveExternalPassport(Context context, List<BDPlatformPassport> list, String passportFileName) {

	}

	/**
	 * Builds the external directory path from the storage root, the platform separator and
	 * EXTERNAL_DIR.
	 */
	private static String externalDirPath() {
		return ExternalStorageUtils.getExternalStoragePath() + File.separator + EXTERNAL_DIR;
	}
}
