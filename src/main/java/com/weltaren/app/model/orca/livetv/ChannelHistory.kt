package com.weltaren.app.model.orca.livetv

/** An entry of the channels played, newest first. */
data class ChannelHistory(val channel: Channel?)
