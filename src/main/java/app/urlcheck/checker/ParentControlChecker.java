/*
 * Decides whether a URL is blocked by parental control or web reputation settings and records the
 * reason in blockInfo.blockedType. Parental control is checked first; if it blocks, web reputation
 * is skipped and blockedType stays 1. A web reputation block sets 0.
 */
package app.urlcheck.checker;

import androidx.annotation.NonNull;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult;

import java.util.List;

import app.urlfilter.CodeGroups;
import app.evdevan.WtpPreferences;
import app.risk.BlockInfo;
import app.risk.UrlInfo;
import webcache.CheckParam;
import webcache.UrlChecker;

public class ParentControlChecker implements UrlChecker {
    @Override
    public CheckResult check(UrlInfo urlInfo,
                             @NonNull BlockInfo blockInfo,
                             @NonNull CheckParam cacheEntry) {
        //PC blocking
        int forceBlock = 0x0000;
        if (WtpPreferences.isPcEnabled()) {
            if (!blockInfo.pcException) { //If this rule is not a bypass of parent control rule
                //Check tag
                if (isParentControlBlocked(WtpPreferences.getPcLevel(), blockInfo.category)) {
                    blockInfo.blockedType = 1;//BLOCK_REASON_PC;
                    forceBlock = 0x0001;
                }
            }
        }
        //WRS blocking
        if (forceBlock == 0x0000 && WtpPreferences.isWrsEnabled()) {
            if (!blockInfo.wrsException) { //If this rule is not a bypass of web reputation rule
                //Check score
                if (isWebReputationBlocked(WtpPreferences.getWrsLevel(), blockInfo.score, cacheEntry.isUntested())) {
                    blockInfo.blockedType = 0;//BLOCK_REASON_WRS;
                    forceBlock = 0x0001;
                }
            }
        }

        // RESULT_TRUE means the URL is blocked.
        return forceBlock != 0 ? CheckResult.RESULT_TRUE : CheckResult.RESULT_FALSE;
    }


    /**
     * Blocks when any category code listed for the level equals any of the four bytes of nType.
     * Levels other than 0, 1, 2 and 9 never block.
     */
    public final boolean isParentControlBlocked(int nPCLevel, int nType) {
        boolean bBlocked = false;
        if ((nPCLevel == 0) || (nPCLevel == 1) || (nPCLevel == 2)
                || (nPCLevel == 9)
        ) {
            List<Integer> tag = CodeGroups.getList(nPCLevel);
            int[] tag_code = new int[4];
            int bits = 8;


            // convert from nType to tag_code (ex: 0x20191001, 0x20, 0x19, 0x10, 0x01)
            for (int i = 0; i < 4; i++) {
                // Shifting left by i bytes and then right by three bytes leaves byte i, most
                // significant first: for 0x20191001 with i = 1, 0x19100100 >> 24 = 0x19.
                tag_code[i] = (nType << (i * bits) >> ((4 * bits) - bits));
            }

            Log.info("In checkParentControl, nType = " + nType + ", type=" + tag_code[0]
                    + ", " + tag_code[1] + ", " + tag_code[2] + ", " + tag_code[3]);

            for (int i = 0; i < tag.size(); i++) {
                for (int j = 0; j < 4; j++) {
                    if (tag.get(i) == tag_code[j]) {
                        bBlocked = true;
                        // This break leaves only the inner loop; the outer loop keeps going, but
                        // the result is already true.
                        break;
                    }
                }
            }
        }
        return bBlocked;
    }

    /**
     * Levels 0 to 2 block a score at or below CodeGroups.SIZES[level]. An untested URL scored
     * exactly 71 is never blocked, and other levels never block.
     */
    public final boolean isWebReputationBlocked(int nWRSLevel, int nScore, boolean bUnknown) {
        boolean bBlocked = false;
        if ((nWRSLevel == 0) || (nWRSLevel == 1) || (nWRSLevel == 2)) {
            if (!(bUnknown && 71 == nScore)) {
                Log.debug("In checkWebReputation, nScore = " + nScore + " WtpBlockConfig.WRS_LEVEL_SCORES[nWRSLevel] = " + CodeGroups.SIZES[nWRSLevel]);
                if (nScore <= CodeGroups.SIZES[nWRSLevel]) {
                    bBlocked = true;
                }
            }
        }
        return bBlocked;
    }
}
