package calculator;

import db.model.NetworkInfluenceEntity;

import java.util.List;

public class DnaScoreCalculator {

    /**
     * The DNA scores: the sum of the networks' influences; a null stands for a network that is not attached.
     */
    public static Double calculateDnaScores(List<? extends NetworkInfluenceEntity> influences) {
        double scores = 0;
        for (NetworkInfluenceEntity eachInfluence : influences) {
            if (eachInfluence != null && eachInfluence.getInfluence() != null) {
                scores += eachInfluence.getInfluence();
            }
        }
        return scores;
    }
}
