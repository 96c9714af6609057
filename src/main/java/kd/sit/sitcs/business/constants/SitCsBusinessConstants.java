/*
 * Holds the shared message base used for localized text lookups.
 */
package kd.sit.sitcs.business.constants;

public interface SitCsBusinessConstants { /**
 * 国际化消息共通基础前缀
 **/
    String MESSAGE_BASE = "sit-sitcs-business";
}
