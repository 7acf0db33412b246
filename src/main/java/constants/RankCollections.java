/*
 * Maps a score to a named rank with English and Russian titles, where each constant holds the
 * lowest score that earns it.
 */
package constants;

public enum RankCollections {
    NEWBIE(0, "Newbie", "Новичок"),
    ACTIVE(10, "Active", "Активный"),
    POPULAR(50, "Popular", "Популярный"),
    INFLUENCER(200, "Influencer", "Влиятельный"),
    STAR(1000, "Star", "Звезда");

    private final double minScore;
    private final String rank_en;
    private final String rank_ru;

    RankCollections(double minScore, String rank_en, String rank_ru) {
        this.minScore = minScore;
        this.rank_en = rank_en;
        this.rank_ru = rank_ru;
    }

    /**
     * Walks the constants in declaration order and keeps the last one whose minScore the score
     * reaches, so the constants must stay declared with rising minScore. For example, 75 passes 0,
     * 10 and 50 but not 200, giving POPULAR. A null or negative score stays NEWBIE.
     */
    public static RankCollections getRankByScore(Double score) {
        RankCollections result = NEWBIE;
        for (RankCollections eachRank : values()) {
            if (score != null && score >= eachRank.minScore) {
                result = eachRank;
            }
        }
        return result;
    }

    public String getRank_en() {
        return rank_en;
    }

    public String getRank_ru() {
        return rank_ru;
    }
}
