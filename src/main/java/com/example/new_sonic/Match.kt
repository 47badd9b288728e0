/*
 * Holds one match with its two teams, scores, league, season and source URL; score and thumbnail
 * default to empty strings.
 */
package com.example.new_sonic

data class Match(
    val id: String,
    val date: String,
    val homeScore: Int,
    val awayScore: Int,
    val score: String = "",
    val thumbnail: String = "",
    val homeTeam: Team,
    val awayTeam: Team,
    val leagueInfo: LeagueInfo,
    val seasonInfo: SeasonInfo,
    val sourceUrl: String
) {
    /**
     * Built from the team names on every read, e.g. "Ajax" and "PSV" give "Ajax vs PSV".
     */
    val displayName: String
        get() = "${homeTeam.name} vs ${awayTeam.name}"
}
