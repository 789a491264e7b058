/*
 * Holds the dashboard session parsed from server JSON: the user, the player's games, remote games,
 * friends and system stats. parseState loads the user, level, games and stats, and applyResponse
 * separately loads remote games, friends and the friends permission. Both clear their lists first
 * and swallow parse errors, leaving whatever was read before the failure. sortGames reorders and
 * replaces the games list, and getCurrentGame and buildRaceLevels read that list, so the first
 * type 0 game found depends on the last sort. buildRaceLevels combines the user's level, race
 * records and current game into one row per unlocked level.
 */
package com.garvelor.moneyrace2.library.dashboard;

import android.content.Context;

import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.GameState;
import com.garvelor.moneyrace2.library.UserStore;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.media.AppVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardData {

    /**
     * Used only to look up level names in buildRaceLevels.
     */
    Context context;

    /**
     * Filled by parseState; reordered and replaced by sortGames(0).
     */
    ArrayList<Game> games = new ArrayList<>();
    /**
     * Filled by applyResponse, separately from games.
     */
    ArrayList<Game> remoteGames = new ArrayList<>();
    /**
     * Filled by applyResponse and kept sorted by name, ignoring case.
     */
    ArrayList<UserStore> friends = new ArrayList<>();

    /**
     * Starts true and changes only when a response carries friends_permission.
     */
    private Boolean friendsPermission = true;

    public AppVersion stats = new AppVersion();

    public UserStore user = new UserStore();
    /**
     * Copied from user.level by parseState; it bounds the loop in buildRaceLevels.
     */
    private int level = 0;

    public DashboardData (Context context) {
        this.context = context;

    }

    /**
     * One game entry built from its JSON string. A missing key or bad value throws inside the
     * constructor, where it is printed and parsing stops. Later fields then keep their defaults,
     * and players may be empty or partly filled and left unrotated.
     */
    public class Game {
        public ArrayList<GameState> players = new ArrayList<>();

        public int type;
        public int averageLevel;
        public int state;
        public long turnStartTime;
        public long turnExpireTime;
        public int whoseTurn;
        public String id;

        Game (String json) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                this.id = jsonObj.getString("_id");
                this.averageLevel = jsonObj.getInt("average_level");
                this.type = jsonObj.getInt("type");
                this.state = jsonObj.getInt("state");
                int numPlayers = jsonObj.getInt("how_many_players");
                this.whoseTurn = jsonObj.getInt("whose_turn");
                this.turnStartTime = jsonObj.getLong("turn_start_time");
                this.turnExpireTime = jsonObj.getLong("turn_expire_time");

                JSONArray playersList = jsonObj.getJSONArray("players");

                // Each player object is turned back into a string for the GameState parser.
                for (int jp = 0; jp < playersList.length(); jp++) {
                    JSONObject player = playersList.getJSONObject(jp);
                    String playerString = player.toString();
                    GameState gameState = new GameState(playerString);
                    players.add(gameState);
                }

                // Reorders players by whoseTurn through AppUtils.rotateList; sortGames and
                // buildRaceLevels read the player at index 0 of the result.
                players = AppUtils.rotateList(players, this.whoseTurn);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * One row of the race level list: number, display name, earned stars and icon, plus, for the
     * level of the current game, its first player and id.
     */
    public class RaceLevel {
        public int level;
        public String name;
        public int stars;
        public int iconRes;
        public GameState player;
        public String gameId;

        RaceLevel (int level, String name, int stars, int iconRes, GameState player, String gameId) {
            this.level = level;
            this.name = name;
            this.stars = stars;
            this.iconRes = iconRes;
            this.player = player;
            this.gameId = gameId;
        }
    }

    public int getLevel () {
        return level;
    }

    /**
     * Builds rows for levels 1 up to getLevel(). Only levels 1 to 5 have a name and icon, so
     * higher levels produce no row and the list holds at most five entries; level 0 gives an empty
     * list.
     */
    public ArrayList<RaceLevel> buildRaceLevels () {
        ArrayList<DashboardData.RaceLevel> levels = new ArrayList<>();
        Game currGame = getCurrentGame();
        ArrayList<UserStore.RaceRecord> records = user.getRaces();

        DashboardData.RaceLevel raceLevel;
        for (int lvl = 1; lvl <= getLevel(); lvl++) {
            raceLevel = null;

            int stars = 0;
            GameState gameState = null;
            String gameId = null;

            // The current game is attached to the level equal to its averageLevel; every other row
            // gets a null player and id.
            if (currGame != null && currGame.averageLevel == lvl)
            { gameState = currGame.players.get(0); }

            if (currGame != null && currGame.averageLevel == lvl)
            { gameId = currGame.id; }

            // Records are indexed by level minus one, and a level without a record shows 0 stars.
            // Example: level 3 with two records and a current game of average level 2 gives rows
            // 1, 2 and 3, where row 2 carries the game and row 3 has 0 stars.
            if (records.size() >= lvl) {
                UserStore.RaceRecord levelRecord = records.get(lvl - 1);
                stars = levelRecord.stars;
            }

            if (lvl == 1) {
                raceLevel = new DashboardData.RaceLevel(lvl, this.context
                        .getString(StringIds.race_level_1_name), stars, R.drawable.icon_level_1, gameState, gameId);
            }
            else if (lvl == 2) {
                raceLevel = new DashboardData.RaceLevel(lvl, this.context
                        .getString(StringIds.race_level_2_name), stars, R.drawable.icon_level_2, gameState, gameId);
            }
            else if (lvl == 3) {
                raceLevel = new DashboardData.RaceLevel(lvl, context
                        .getString(StringIds.race_level_3_name), stars, R.drawable.icon_level_3, gameState, gameId);
            }
            else if (lvl == 4) {
                raceLevel = new DashboardData.RaceLevel(lvl, context
                        .getString(StringIds.race_level_4_name), stars, R.drawable.icon_level_4, gameState, gameId);
            }
            else if (lvl == 5) {
                raceLevel = new DashboardData.RaceLevel(lvl, context
                        .getString(StringIds.race_level_5_name), stars, R.drawable.icon_level_5, gameState, gameId);
            }

            if (raceLevel != null) { levels.add(raceLevel); }
        }

        return levels;
    }

    /**
     * Loads the response of a separate request. Lists are cleared first, so a failure part way
     * leaves only the entries parsed before it; a missing games or friends key also skips
     * everything after it.
     */
    public void applyResponse (JSONObject data) {
        try {
            remoteGames.clear();

            JSONArray gamesList = data.getJSONArray("games");
            for (int jr = 0; jr < gamesList.length(); jr++) {
                JSONObject gameObj = gamesList.getJSONObject(jr);
                String gameString = gameObj.toString();
                Game game = new Game(gameString);
                remoteGames.add(game);
            }

            friends.clear();
            JSONArray friendsList = data.getJSONArray("friends");
            for (int jd = 0; jd < friendsList.length(); jd++) {
                JSONObject frObj = friendsList.getJSONObject(jd);
                String frString = frObj.toString();
                UserStore friend = new UserStore(frString);

                friends.add(friend);
            }

            // A friend with a null name throws during the sort; it is caught like a parse error
            // and skips the permission update.
            Collections.sort(friends, new Comparator<UserStore>() {
                @Override
                public int compare(UserStore o1, UserStore o2) {
                    return o1.name.compareToIgnoreCase(o2.name);
                }
            });

            // An absent key keeps the previous value rather than resetting it to true.
            if (data.has("friends_permission")) {
                this.friendsPermission = data.getBoolean("friends_permission");
            }

        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    public Boolean getFriendsPermission () {
        return friendsPermission;
    }

    /**
     * Loads the main session state. The time key is read first, so without it nothing changes.
     * User and level are set before games, so a failure in the games list leaves the new user with
     * a cleared or partial game list and the old stats.
     */
    public void parseState(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);

            long cts = jsonObject.getLong("time");

            String userString = jsonObject.getJSONObject("user").toString();
            user.loadFromJson(userString);

            level = user.level;

            games.clear();

            JSONArray gamesList = jsonObject.getJSONArray("games");
            for (int jr = 0; jr < gamesList.length(); jr++) {
                JSONObject gameObj = gamesList.getJSONObject(jr);
                String gameString = gameObj.toString();
                Game game = new Game(gameString);
                games.add(game);
            }

            String statsObjStr = jsonObject.getJSONObject("system").toString();
            stats.parseVersion(statsObjStr);


        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Returns the first game of type 0 in the current order of games, or null when there is none.
     * After sortGames(0) that is the first such game in the grouped order.
     */
    public Game getCurrentGame () {
        for (int i = 0; i < games.size(); i++){
            Game game = games.get(i);

            if (game.type == 0) {
                return game;
            }
        }

        return null;
    }

    /**
     * Sorts as sortGames(type) does, then keeps only games whose type field is 1, so the argument
     * only chooses whether to sort.
     */
    public ArrayList<Game> getGamesOfType(int type) {

        ArrayList<Game> sorted = sortGames(type);

        ArrayList<Game> filtered = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++){
            Game game = sorted.get(i);

            if (game.type == 1) {
                filtered.add(game);
            }
        }

        return filtered;
    }

    /**
     * Only type 0 reorders anything; any other type returns the games list as it stands. The list
     * is first sorted in place and then rebuilt in three passes, each keeping the time order, and
     * games is replaced by the new list. Every game needs at least one player, since the first two
     * passes read players.get(0).
     */
    public ArrayList<Game> sortGames(int type) {

        if (type == 0) {
            // user's own games first, then other games, states 1 and 5 last

            Collections.sort(games, new Comparator<Game>() {
                @Override
                public int compare(Game o1, Game o2) {
                    // Newest turn start first.
                    return Long.compare(o2.turnStartTime, o1.turnStartTime);
                }
            });

            // Example: own game A in state 2 at time 10, another player's game B in state 3 at
            // time 20 and own game C in state 1 at time 30 sort to C, B, A. The passes then give
            // A, B, C.
            ArrayList<Game> sortedOut = new ArrayList<>();

            for (int i = 0; i < games.size(); i++) {
                Game game = games.get(i);
                // A game counts as the user's own when the player at index 0, after rotation, has
                // the session user's player id.
                if (game.players.get(0).user.getPlayerId().equals(user.getPlayerId())) {
                    if (game.state != 1 && game.state != 5) {
                        sortedOut.add(game);
                    }
                }
            }

            for (int i = 0; i < games.size(); i++) {
                Game game = games.get(i);
                if (!game.players.get(0).user.getPlayerId().equals(user.getPlayerId())) {
                    if (game.state != 1 && game.state != 5) {
                        sortedOut.add(game);
                    }
                }
            }

            for (int i = 0; i < games.size(); i++) {
                Game game = games.get(i);
                if (game.state == 1 || game.state == 5) {
                    sortedOut.add(game);
                }
            }

            games = sortedOut;
        }

        return games;

    }

    /**
     * For each game, gives the first player flagged isClient the passed string as profilePic. The
     * break stops after that player, so only one player per game changes.
     */
    public void setMessage(String message) {
        for (int i = 0; i < games.size(); i++){
            Game game = games.get(i);

            for (int j = 0; j < game.players.size(); j++) {
                GameState player = game.players.get(j);

                if (player.isClient) {
                    player.user.profilePic = message;
                    game.players.set(j, player);
                    games.set(i, game);
                    break;
                }

            }

        }
    }

}
