package com.brimetor.chuqu.wxapi

/**
 * WeChat starts this activity with its answer to a pay request; it is handled as WXEntryActivity
 * handles the others.
 */
class WXPayEntryActivity : WXEntryActivity()
