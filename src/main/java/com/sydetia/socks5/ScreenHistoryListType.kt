/*
 * Gson type token that keeps List<ScreenHistoryData>'s element type for deserialization.
 */
package com.sydetia.socks5

import com.google.gson.reflect.TypeToken

class ScreenHistoryListType : TypeToken<List<ScreenHistoryData>>()
