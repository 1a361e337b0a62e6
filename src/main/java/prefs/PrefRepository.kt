package prefs

typealias PrefRepository = data.repository.pref.PrefRepository
