package com.cisco.cpm.util;

/**
 * States of the provisioning flow and the results of its background steps. A state travels by
 * name in a message bundle and by ordinal as a message code or activity request code.
 */
public class SPWConstants {

	public enum STATEENUM {
		START,
		DISCOVERY_DONE,
		PROFILE_DOWNLOADED,
		PASSWORD_ENTERED,
		SCEP_DONE,
		KEY_PAIR_SAVED,
		USER_CERT_DOWLOADED,
		CA_CERT_DOWNLOADED,
		CERTS_IMPORTED,
		PROFILE_APPLIED,
		DONE,
		WAIT_FOR_USER_INPUT,
		ASK_CERT_PERMISSION,
		RESUME_AFTER_CERT_PERMISSION,
		RESUME_AFTER_ISEHOST_APPROVED,
		USER_INSTRUCTION_DISPLAYED,
		RETRY_UNLOCK,
		RETRY_AFTER_DEL_WIFI,
		WIFI_REASSOCIATED,
		USER_CANCELLED,
		EXCEPTION
	}

	public enum RETURNVALUES {
		PASSED,
		FAILED,
		CERT_EXCEPTION
	}
}
