/*
 * Chooses the engine instance stored in AppPrefs from a server flag, falling back to a fixed list
 * of ids when the flag is neither -1 nor 1.
 */
package cc.alnerex.account;

public class UtopiaChecker
{
    /**
     * Ids checked by linear search when the server flag does not decide the value.
     */
    private static int[] utopiaIds = 
    {760, 1173, 761, 8229, 8230, 142317, 265541, 276217, 264990, 294343, 660, 26623, 76916, 239314,
    195876, 209148, 277539, 4094, 1569, 8277, 248785, 242716, 290140, 302456, 107289, 249956, 277037,
    99179, 244979, 186495, 242566, 294130, 8138, 8279, 279694, 271623, 2375, 11368,
    14556, 249180, 264985, 256773, 247863, 300177, 295644, 14636, 7975, 15300,
    1784, 37798, 7906, 243244, 244978, 238128, 15428, 292575, 234750, 262107,
    12147, 15413, 14846, 59342, 284109, 17945, 126618, 225052, 265536, 254840,
    292280, 257631, 251480, 251116, 267091,
    1172, 658, 659, 233781, 271059, 250622, 253771, 249289, 248669, 259506, 257942,
    254805, 261864, 242174, 257251, 275495, 266787, 14588, 10877, 15424, 23036,
    184371, 193199, 280988, 283504, 288169, 254689, 279698, 262302, 299049
    };

    public static void applyEngineSetting(int flagFromApi, int utopiaId)
    {
        // a stored value above 1 is left untouched
        if (AppPrefs.getInstance().getEngineInstance() > 1) 
        {
            return;
        } 
        else if (flagFromApi == 0 || flagFromApi < -1 || flagFromApi > 1)
        {
            if (utopiaId <= 0) return;
            // check offline list
            boolean found = false;
            for (int id : utopiaIds)
            {
                if (id == utopiaId)
                {
                    AppPrefs.getInstance().setEngineInstance(1);
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                AppPrefs.getInstance().setEngineInstance(0);
            }
        }
        else
        {
            // Only -1 and 1 reach here, and they are stored as sent.
            AppPrefs.getInstance().setEngineInstance(flagFromApi);
        }
    }
}
