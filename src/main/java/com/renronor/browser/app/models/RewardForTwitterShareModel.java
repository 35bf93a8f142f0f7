/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.renronor.browser.app.models;

public class RewardForTwitterShareModel {
}
