package epg

import java.util.Date

/** A programme's time slot. */
data class EpgInfo(val start: Date, val end: Date)
