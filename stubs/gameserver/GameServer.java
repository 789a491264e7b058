// Stands in for the game's HTTP server: every endpoint MoneyRaceApi calls, in memory, on 127.0.0.1.
// Encrypted bodies are never read: an answer to one comes from the `ct` form field (the caller's token). A body that
// is plain JSON (the client sends its payload as it is when its cipher refuses the key) is read: the e-mail of a log-in
// or sign-up, the name of an update; passwords are not checked. iap validates only when `paid` is set.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
    static final long DAY = 86400000L;
    static final String USER = "{'email':'','is_fb_user':false,'fb_id':'','level':1,'profile_pic':'','premium':false,'ads':true,"
            + "'free_continues':1,'race':[],'achievements':[],'stats':{},'messages':[]}";
    static final String START = "{'is_alive':true,'available_money':2000,'salary':1000,'tax_expenses':200,'children':0,'child_expenses':100,"
            + "'credit_score':700,'credit_cards_debt':0,'credit_cards_payment':0,'points':0,'continues':0,'bankrupcy':false,"
            + "'profession':{'en':'Clerk'},'aux_details':{'type':0,'stars':0,'valuation':0,'details':{'credit':5000}},'inventory':[],'pending_events':[]}";
    static final String GAME = "{'state':0,'is_finished':false,'how_many_players':0,'whose_turn':0,'rounds':0,'turns':0,'open_start_layer':true,"
            + "'conf':{'turns_payday':3,'multi_turns':1},'events':[],'players':[],'bot_market':[{'_id':'m1','type':0,"
            + "'name':{'en':'House'},'details':{'cost':5000,'income':400,'is_rented':true}}]}";
    // the spin cards, dealt in turn: turn_action.type 0 cash, 3 buy, 2 loan, 1 sell, 4 donate
    static final String CARDS = "[{'type':0,'item':{'_id':'cash','name':{'en':'Side job'},'details':{'available_money':500}}},"
            + "{'type':3,'item':{'_id':'flat','type':0,'name':{'en':'Small flat'},'details':{'cost':3000,'downpayment':600,'credit':2400,'payment':100,'income':250,'is_rented':true}}},"
            + "{'type':2,'item':{'_id':'loan','name':{'en':'Bank loan'},'details':{'credit':2000,'payment':200}}},"
            + "{'type':1,'item':{'_id':'buyer','type':0,'name':{'en':'A buyer for a property'},'details':{'cost':4000}}},"
            + "{'type':4,'item':{'_id':'charity','name':{'en':'Charity'},'details':{}}}]";
    static final String STOCKS = "[{'_id':'s1','type':1,'name':{'en':'Tech Corp'},'details':{'stock_id':'s1','current_price':20,'interests':1,'past_prices':[18,19,20]}},"
            + "{'_id':'s2','type':1,'name':{'en':'Oil Co'},'details':{'stock_id':'s2','current_price':50,'interests':3,'past_prices':[55,52,50]}}]";
    static final String SYSTEM = "{'latest_client_version':{'version_number':1,'importance':0,'last_required':1}}";

    public boolean paid; // set by a test to make iap and paid continues succeed
    public String system = SYSTEM; // a test sets a newer latest_client_version here
    final Map<String, JSONObject> users = new LinkedHashMap<>(), games = new LinkedHashMap<>();
    final Map<String, String> cts = new HashMap<>(); // ct -> user id
    final Map<String, byte[]> pics = new HashMap<>();
    final HttpServer http;
    int ids;

    public GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        try {
            users.put("bot1", new JSONObject(USER).put("_id", "bot1").put("name", "Bot Ann"));
            users.put("bot2", new JSONObject(USER).put("_id", "bot2").put("name", "Bot Bob"));
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public static GameServer start(int port) throws IOException {
        GameServer s = new GameServer(port);
        s.start();
        return s;
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); }
    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public JSONObject user(String id) { return users.get(id); } // a test reads a user or puts messages on it
    public JSONObject game(String id) { return games.get(id); } // a test sets a state on a game: an offer, a bankruptcy, a goal

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            Object r = route(ex.getRequestURI().getPath(), read(ex));
            if (r == null) status = 404;
            out = r instanceof byte[] ? (byte[]) r : String.valueOf(r).getBytes(UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e).getBytes(UTF_8);
        }
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // form fields, or multipart parts (the picture arrives as part "image")
    static Map<String, String> read(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1), type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            for (String part : body.split("--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (h > 0 && m.find()) f.put(m.group(1), part.substring(h + 4, part.length() - 2));
            }
        } else for (String kv : body.split("&")) {
            String[] p = kv.split("=", 2);
            if (!kv.isEmpty()) f.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : null);
        }
        return f;
    }

    Object route(String path, Map<String, String> f) throws Exception {
        String data = f.get("data"), uid = cts.get(String.valueOf(f.get("ct")));
        JSONObject d = data != null && data.startsWith("{") ? new JSONObject(data) : new JSONObject(), me = uid == null ? null : users.get(uid);
        if (path.startsWith("/uploads/profilepics/")) return pics.get(path.substring(21));
        if (path.startsWith("/v2/coreconfig")) return new JSONObject().put("liveOpsEnabled", true);
        switch (path) {
            case "/v2/usermetadataevents": if (me != null) me.put("metadata", d.optJSONArray("metadataActions")); // fall through
            case "/forgotpassword": return code(0); // nobody reads these answers
            case "/auth/logout": return code(2);
            case "/auth/signup/guest": return login(newUser("", true), 1);
            case "/auth/login": if (me == null) uid = byEmail(d.optString("email")); // fall through
            case "/auth/login/ct": return uid == null || !users.containsKey(uid) ? code(104) : login(uid, 0);
            case "/auth/signup":
                if (byEmail(d.optString("email")) != null) return code(102);
                if (me == null) me = users.get(uid = newUser("Player", false));
                else if (!me.getBoolean("is_guest")) return code(178);
                me.put("is_guest", false).put("email", d.optString("email"));
                if (!d.optString("name").isEmpty()) me.put("name", d.getString("name"));
                return login(uid, 30);
            case "/auth/facebook":
                if (me == null) me = users.get(uid = newUser("Player", false));
                else if (me.getBoolean("is_fb_user")) return code(148);
                me.put("is_fb_user", true).put("is_guest", false).put("fb_id", "fb" + uid);
                return login(uid, 22);
        }
        Matcher m = Pattern.compile("/(?:games/([^/]+)/)?(user|games/user|dashboard/user|promotions/user)/([^/]+)/?(.*)").matcher(path);
        if (!m.matches()) return null;
        String id = m.group(3), rest = m.group(4);
        JSONObject u = users.get(id), det = d.optJSONObject("details"), g = m.group(1) == null ? null : games.get(m.group(1));
        if (m.group(1) != null && g == null) return null; // an unknown game (also on the payday path) is a 404
        if (u == null || id.startsWith("bot")) return code(104);
        if (g != null) {
            String[] a = rest.split("/");
            return act(g, id, u, a[0], a.length > 1 ? a[1] : "", d, det == null ? new JSONObject() : det);
        }
        switch (m.group(2) + "/" + rest) {
            case "user/dropaccount":
                users.remove(id);
                cts.values().remove(id);
                return code(28);
            case "user/update":
                if (d.has("name")) u.put("name", d.getString("name"));
                if (d.has("push_id")) u.put("push_id", d.getString("push_id"));
                return code(13).put("changes", d.has("name") ? new JSONObject().put("name", d.getString("name")) : new JSONObject());
            case "user/update/profilepic":
                String file = id + "_" + (++ids) + ".jpg";
                pics.put(file, String.valueOf(f.get("image")).getBytes(ISO_8859_1));
                u.put("profile_pic", file);
                return code(15).put("new_image_name", file);
            case "user/facebook/publish": return code(31).put("share_image_url", url() + "/img/share/" + d.optInt("achievement") + ".png");
            case "user/sendspins":
                JSONObject to = users.get(d.optString("to_id")), sp = u.getJSONObject("spins");
                int n = d.optInt("amount");
                if (to == null || n <= 0 || sp.getInt("available") < n) return code(0); // 16 and 221 are both a sent gift to the client
                sp.put("available", sp.getInt("available") - n);
                JSONObject tsp = to.optJSONObject("spins");
                if (tsp != null) tsp.put("available", tsp.getInt("available") + n);
                return code(16);
            case "user/iap": return code(paid ? 23 : 0);
            case "dashboard/user/": return dashboard(id);
            case "dashboard/user/friendsgames":
                JSONArray gl = new JSONArray(), fr = new JSONArray();
                for (JSONObject x : games.values())
                    if (x.getInt("type") == 1 && !x.getBoolean("is_finished") && player(x, id) == null) gl.put(game(x, id, 6));
                for (String o : users.keySet()) if (!o.equals(id) && !o.startsWith("bot")) fr.put(pub(o));
                return code(18).put("games", gl).put("friends", fr).put("friends_permission", true);
            case "games/user/stocks": return code(9).put("stocks", new JSONArray(STOCKS));
        }
        if (rest.matches("messages/[^/]+/readed")) {
            JSONArray ms = u.getJSONArray("messages");
            int i = find(ms, "_id", rest.split("/")[1]);
            if (i >= 0) ms.remove(i);
            return code(0);
        }
        if (m.group(2).equals("promotions/user")) { // a rewarded video: 3 spins
            JSONObject sp = u.getJSONObject("spins");
            sp.put("available", sp.getInt("available") + 3);
            return code(29);
        }
        if (m.group(2).equals("games/user") && rest.matches("type/\\d+/level/\\d+")) return levelAction(id, u, rest.split("/"), d);
        return null;
    }

    JSONObject levelAction(String id, JSONObject u, String[] p, JSONObject d) throws JSONException {
        int type = Integer.parseInt(p[1]), lv = Integer.parseInt(p[3]);
        if (d.has("join_game_with_id")) {
            JSONObject g = games.get(d.getString("join_game_with_id"));
            if (g == null) return code(0);
            join(g, id);
            return game(g, id, 5);
        }
        for (JSONObject g : games.values())
            if (type == 0 && g.getInt("type") == 0 && g.getInt("average_level") == lv && !g.getBoolean("is_finished") && player(g, id) != null)
                return game(g, id, 6);
        String gid = "g" + (++ids);
        JSONObject g = new JSONObject(GAME).put("_id", gid).put("type", type).put("average_level", lv).put("turn_start_time", now())
                .put("turn_expire_time", now() + DAY).put("turn_action", new JSONArray(CARDS).getJSONObject(0).put("is_payday", false));
        join(g, id);
        for (String o : d.optString("invitations").split(","))
            if (users.containsKey(o) && !o.startsWith("bot") && player(g, o) == null) {
                join(g, o);
                users.get(o).getJSONArray("messages").put(new JSONObject().put("_id", "m" + (++ids)).put("from_id", "system")
                        .put("subject", "game_invitation").put("readed", false).put("content", new JSONObject().put("game_id", gid)
                        .put("invitator_fb_id", u.getString("fb_id")).put("invitator_profile_pic", u.getString("profile_pic"))
                        .put("invitator_name", u.getString("name")).toString()));
            }
        if (g.getInt("how_many_players") == 1) {
            join(g, "bot1");
            join(g, "bot2");
        }
        games.put(gid, g);
        return game(g, id, 4);
    }

    // one game action; the state changes are the ones each action names, nothing more
    Object act(JSONObject g, String id, JSONObject u, String act, String arg, JSONObject d, JSONObject det) throws JSONException {
        JSONObject gs = player(g, id);
        int n = d.optInt("player_action");
        if (act.isEmpty()) return game(g, id, 6);
        if (act.equals("processinvitation")) {
            JSONArray ms = u.getJSONArray("messages"), ps = g.getJSONArray("players");
            int i = find(ms, "_id", d.optString("message_id"));
            if (i >= 0) ms.remove(i);
            if (d.optBoolean("accepted")) {
                join(g, id);
                return game(g, id, 5);
            }
            if ((i = find(ps, "uid", id)) >= 0) ps.remove(i);
            g.put("how_many_players", ps.length());
            return code(0);
        }
        if (gs == null) return null;
        JSONArray inv = gs.getJSONArray("inventory");
        switch (act) {
            case "playeraction":
                JSONObject it = g.getJSONObject("turn_action").getJSONObject("item"), dt = it.getJSONObject("details");
                switch (n) {
                    case 1 -> add(gs, dt.optLong("available_money"));
                    case 2, 4 -> buy(gs, it, dt.optLong("downpayment"), true);
                    case 3 -> buy(gs, it, dt.optLong("cost"), false);
                    case 5 -> {
                        int i = find(inv, "type", "0");
                        if (i >= 0) add(gs, dt.optLong("cost") - ((JSONObject) inv.remove(i)).getJSONObject("details").optLong("credit"));
                    }
                    case 6 -> {
                        add(gs, dt.optLong("credit"));
                        gs.put("credit_cards_debt", gs.getLong("credit_cards_debt") + dt.optLong("credit"))
                                .put("credit_cards_payment", gs.getLong("credit_cards_payment") + dt.optLong("payment"));
                    }
                    case 7 -> add(gs, -gs.getLong("available_money") * det.optInt("percent_to_donate") / 100);
                }
                nextTurn(g, gs, u);
                break;
            case "simpleaction": break; // 19 flush events (none are kept), 20 leave a finished game
            case "continue":
                int t = d.optInt("type"), c = g.getBoolean("is_finished") ? 158 : t == 2 && !paid ? 0 : 24;
                if (c == 24) {
                    gs.put("is_alive", true).put("bankrupcy", false).put("continues", gs.getInt("continues") + 1).remove("game_over_state");
                    gs.put("available_money", Math.max(0, gs.getLong("available_money")));
                    if (t == 1) u.put("free_continues", Math.max(0, u.getInt("free_continues") - 1));
                }
                return game(g, id, c);
            case "gamestate": // 15 keep playing, 16 take the win, 17 resign
                if (n == 17) {
                    lose(gs);
                    g.put("is_finished", true).put("state", 2);
                    return code(12);
                }
                if (n == 16) {
                    int lv = g.getInt("average_level");
                    JSONArray race = u.getJSONArray("race");
                    while (race.length() < lv) race.put(new JSONObject().put("stars", 0).put("record", 0));
                    race.put(lv - 1, new JSONObject().put("stars", 3).put("record", g.getInt("turns")));
                    u.put("level", Math.min(5, Math.max(u.getInt("level"), lv + 1)));
                    gs.put("game_over_state", new JSONObject().put("win", true).put("time", now()));
                    gs.getJSONObject("aux_details").put("stars", 3);
                    g.put("is_finished", true).put("state", 2);
                }
                break;
            case "payday": add(gs, income(gs)[1]); break;
            case "stocks": // 8 buy, 9 sell
                JSONArray all = new JSONArray(STOCKS);
                int s = find(all, "_id", arg), i = find(inv, "_id", arg);
                if (s < 0) return null;
                long q = det.optLong("quantity"), price = all.getJSONObject(s).getJSONObject("details").getLong("current_price");
                if (i < 0 && n == 8) inv.put(all.getJSONObject(s));
                if (i < 0 && n == 8) i = inv.length() - 1;
                if (i < 0) break;
                JSONObject sd = inv.getJSONObject(i).getJSONObject("details");
                q = n == 8 ? q : -Math.min(q, sd.optLong("quantity"));
                add(gs, -q * price);
                sd.put("quantity", sd.optLong("quantity") + q);
                if (sd.getLong("quantity") <= 0) inv.remove(i);
                break;
            case "bank": // 10 repay an item's debt, 11 repay the bank loan, 12 take a 1000 loan
                long h = det.optLong("how_much");
                JSONObject debt = n == 10 ? inv.getJSONObject(det.optInt("debt_index")).getJSONObject("details") : gs;
                String k = n == 10 ? "credit" : "credit_cards_debt", kp = n == 10 ? "payment" : "credit_cards_payment";
                h = n == 12 ? -1000 : Math.min(h, debt.optLong(k));
                add(gs, -h);
                debt.put(k, debt.optLong(k) - h).put(kp, n == 12 ? debt.optLong(kp) + 100 : debt.optLong(k) == 0 ? 0 : debt.optLong(kp));
                break;
            case "market": // 13 put an item on sale, 14 buy from the bot market, 21/22/23 answer an offer event
                if (n == 13) inv.getJSONObject(det.optInt("item_index")).put("for_sale", 1);
                if (n == 14) {
                    JSONArray bm = g.getJSONArray("bot_market");
                    int b = find(bm, "_id", det.optString("market_tag"));
                    if (b < 0) return code(213);
                    JSONObject bought = (JSONObject) bm.remove(b);
                    add(gs, -bought.getJSONObject("details").optLong("cost"));
                    inv.put(bought.put("_id", "i" + (++ids)));
                }
                JSONArray ev = g.getJSONArray("events");
                int e = find(ev, "_id", det.optString("event_id"));
                if (n == 22 && e >= 0) { // the offer's buyer pays its amount for the player's item
                    JSONObject od = ev.getJSONObject(e).getJSONObject("details"), b = player(g, od.getString("buyer_id"));
                    if (b.getLong("available_money") < od.getLong("amount")) return code(125);
                    add(b, -od.getLong("amount"));
                    add(gs, od.getLong("amount"));
                    b.getJSONArray("inventory").put(inv.remove(find(inv, "_id", od.getString("item_id"))));
                }
                if (n >= 21 && e >= 0) ev.remove(e);
                break;
            case "bankrupcy": // 18 sell the listed assets
                JSONArray sale = det.optJSONArray("assets_to_sell");
                List<JSONObject> l = new ArrayList<>();
                for (int j = 0; sale != null && j < sale.length(); j++) l.add(sale.getJSONObject(j));
                l.sort((x, y) -> y.optInt("item_index") - x.optInt("item_index"));
                for (JSONObject a : l) {
                    JSONObject ad = inv.getJSONObject(a.optInt("item_index")).getJSONObject("details");
                    long aq = Math.min(a.optLong("item_quantity"), ad.optLong("quantity"));
                    add(gs, ad.has("stock_id") ? aq * ad.optLong("current_price") : ad.optLong("cost") - ad.optLong("credit"));
                    ad.put("quantity", ad.optLong("quantity") - aq);
                    if (!ad.has("stock_id") || ad.getLong("quantity") <= 0) inv.remove(a.optInt("item_index"));
                }
                gs.put("bankrupcy", false);
                check(gs);
                break;
            default: return null;
        }
        return game(g, id, 6);
    }

    void nextTurn(JSONObject g, JSONObject gs, JSONObject u) throws JSONException {
        int t = g.getInt("turns") + 1, w = g.getInt("whose_turn");
        JSONArray ps = g.getJSONArray("players");
        do w = (w + 1) % ps.length(); while (ps.getJSONObject(w).getString("uid").startsWith("bot"));
        g.put("turns", t).put("rounds", t).put("whose_turn", w).put("open_start_layer", false).put("turn_start_time", now()).put("turn_expire_time", now() + DAY);
        JSONObject sp = u.getJSONObject("spins");
        if (sp.getInt("available") > 0) sp.put("available", sp.getInt("available") - 1);
        if (t % 3 == 0) add(gs, income(gs)[1]);
        check(gs);
        g.put("turn_action", new JSONArray(CARDS).getJSONObject(t % 5).put("is_payday", t % 3 == 0));
    }

    static void check(JSONObject gs) throws JSONException {
        if (gs.getLong("available_money") >= 0) return;
        if (gs.getJSONArray("inventory").length() > 0) gs.put("bankrupcy", true);
        else lose(gs);
    }

    static void lose(JSONObject gs) throws JSONException {
        gs.put("is_alive", false).put("game_over_state", new JSONObject().put("win", false).put("time", now()));
    }

    static void add(JSONObject gs, long n) throws JSONException {
        gs.put("available_money", gs.getLong("available_money") + n);
    }

    void buy(JSONObject gs, JSONObject it, long pay, boolean loan) throws JSONException {
        JSONObject c = new JSONObject(it.toString()).put("_id", "i" + (++ids));
        if (!loan) c.getJSONObject("details").put("credit", 0).put("payment", 0);
        add(gs, -pay);
        gs.getJSONArray("inventory").put(c);
    }

    // {passive income, payday balance}, summed as GameState.getIncomeSummary does
    static long[] income(JSONObject gs) throws JSONException {
        long in = 0, pay = 0;
        JSONArray inv = gs.getJSONArray("inventory");
        for (int i = 0; i < inv.length(); i++) {
            JSONObject it = inv.getJSONObject(i), dt = it.getJSONObject("details");
            int ty = it.optInt("type", -1);
            if (ty == 0 && dt.optBoolean("is_rented")) in += dt.optLong("income");
            if (ty == 1) in += dt.optLong("interests") * dt.optLong("quantity");
            if (ty == 0 || ty == 2) pay += dt.optLong("payment");
        }
        return new long[]{in, in + gs.getLong("salary") - gs.getLong("tax_expenses") - gs.getLong("credit_cards_payment")
                - gs.getLong("children") * gs.getLong("child_expenses") - pay};
    }

    void join(JSONObject g, String id) throws JSONException {
        if (player(g, id) != null) return;
        JSONArray ps = g.getJSONArray("players");
        ps.put(new JSONObject().put("uid", id).put("gamestate", new JSONObject(START).put("level", g.getInt("average_level"))));
        g.put("how_many_players", ps.length());
    }

    static JSONObject player(JSONObject g, String id) throws JSONException {
        JSONArray ps = g.getJSONArray("players");
        int i = find(ps, "uid", id);
        return i < 0 ? null : ps.getJSONObject(i).getJSONObject("gamestate");
    }

    static int find(JSONArray a, String k, String v) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString(k).equals(v)) return i;
        return -1;
    }

    JSONObject game(JSONObject g, String uid, int code) throws JSONException {
        JSONObject r = new JSONObject(g.toString()).put("responsecode", code).put("time", now());
        JSONArray ps = r.getJSONArray("players");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i), gs = p.getJSONObject("gamestate");
            String id = p.getString("uid");
            p.put("is_the_client", id.equals(uid)).put("user", id.equals(uid) ? users.get(id) : pub(id));
            gs.put("passive_income", income(gs)[0]);
        }
        return r;
    }

    JSONObject pub(String id) throws JSONException {
        JSONObject o = users.get(id), r = new JSONObject().put("_id", id).put("name", o == null ? "-" : o.getString("name"));
        return o == null ? r : r.put("fb_id", o.getString("fb_id")).put("profile_pic", o.getString("profile_pic")).put("level", o.getInt("level"));
    }

    JSONObject dashboard(String uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject g : games.values()) if (!g.getBoolean("is_finished") && player(g, uid) != null) list.put(game(g, uid, 6));
        return code(0).put("user", users.get(uid)).put("games", list).put("system", new JSONObject(system));
    }

    JSONObject login(String uid, int code) throws JSONException {
        String ct = null;
        for (Map.Entry<String, String> e : cts.entrySet()) if (e.getValue().equals(uid)) ct = e.getKey();
        return code(code).put("ct", ct).put("dashboard", dashboard(uid));
    }

    String byEmail(String email) throws JSONException {
        for (String id : users.keySet()) if (!email.isEmpty() && email.equals(users.get(id).optString("email"))) return id;
        return null;
    }

    String newUser(String name, boolean guest) throws JSONException {
        String id = "u" + (++ids);
        users.put(id, new JSONObject(USER).put("_id", id).put("name", (name + " " + ids).trim()).put("is_guest", guest).put("spins",
                new JSONObject().put("available", 10).put("max", 10).put("gen_speed", 600).put("next_generation_time", now() + 600000)));
        cts.put(UUID.randomUUID().toString(), id);
        return id;
    }

    static JSONObject code(int c) throws JSONException {
        return new JSONObject().put("responsecode", c).put("time", now());
    }

    static long now() { return System.currentTimeMillis(); }
}
