package com.weltaren.app.ui.live.player

typealias ErrorMessageProvider<T> = com.google.android.exoplayer2.util.ErrorMessageProvider<T>
