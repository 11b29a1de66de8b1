// Stand-in for the taxi dispatch server, which can't be had here (see DispatchServer and the README).
package org.quavilia.taxi42.stub.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.quavilia.taxi42.common.Distance;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.RangeCoefficientSet;
import org.quavilia.taxi42.common.TaximeterParams;
import org.quavilia.taxi42.common.cargo.rating.DriverRatingInfo;
import org.quavilia.taxi42.common.cargo.rating.RatingLevelInfo;
import org.quavilia.taxi42.common.location.LocationHelper;
import org.quavilia.taxi42.common.mobile.driver.Agreement;
import org.quavilia.taxi42.common.protocol.TimeShift;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;
import org.quavilia.taxi42.common.serialization.stick.BaseSerializer;
import org.quavilia.taxi42.common.serialization.stick.BaseStickProtocol;
import org.quavilia.taxi42.common.serialization.stick.StickSerializers;
import org.quavilia.taxi42.common.serialization.stick.impl.AgreementSerializer;
import org.quavilia.taxi42.common.serialization.stick.impl.DistanceSerializer;
import org.quavilia.taxi42.common.serialization.stick.impl.RangeCoefficientSetDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.RangeCoefficientSetSerializer;
import org.quavilia.taxi42.common.serialization.stick.impl.TaximeterParamsDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.TaximeterParamsSerializer;
import org.quavilia.taxi42.common.serialization.stick.impl.TimeShiftDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.TimeShiftSerializer;
import org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating.CargoDriverRatingInfoSerializer;
import org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating.CargoRatingLevelInfoSerializer;

/**
 * The in-memory state of the stand-in dispatch server (see DispatchServer) and the answer to
 * each command the driver app sends. Every request is authenticated by its d/p pair; replies are
 * built from the drivers, orders and classifiers read from the seed data file and changed by the
 * requests.
 */
class Dispatch {
    // Driver state codes, as the app reads them.
    static final int OFFLINE = 1, READY = 2, ACCEPTING = 3, ARRIVING = 4, ARRIVED = 5, CLIENT_NOTIFIED = 6,
            PAUSED = 7, CALLING_CLIENT = 11, HURRIED = 12, MISSED_CLIENT = 13, SEATED = 15,
            NOT_WORKING = 100, BLOCKED = 101, NO_CALL_NAME = 102, RETRY = 999;
    // Order statuses.
    static final int FREE = 0, OFFERED = 1, ACTIVE = 2, NEXT = 3, DONE = 4, CANCELLED = 5;

    static final String FAILURE_URL = "http://payments.example/driver-acquiring/failure";
    private static final int NEAR_METRES = 5000, PLACE_METRES = 3000, MISSED_AFTER_FREE_WAIT_S = 600;
    private static final String[] CALL_KEYS = {"id", "addr", "daddr", "r", "tax", "rush", "t", "cr", "plid", "distance",
            "pr", "call-state", "bns", "op", "sop", "crg", "ctid", "ctpid", "lat", "lon", "dlat", "dlon", "ltng"};
    private static final String[] ORDER_STATE_KEYS = {"r", "cr", "op", "sop", "bns", "sid", "price-addons", "cldscnt",
            "stax", "fwp", "addr-dist", "tax", "lat", "lon", "dlat", "dlon", "crg", "ctid", "ctpid", "cclid", "ltng"};

    static {
        StickSerializers.register(TimeShift.class, new TimeShiftSerializer());
        StickSerializers.register(Distance.class, new DistanceSerializer());
        StickSerializers.register(Agreement.class, new AgreementSerializer());
        StickSerializers.register(RatingLevelInfo.class, new CargoRatingLevelInfoSerializer());
        StickSerializers.register(DriverRatingInfo.class, new CargoDriverRatingInfoSerializer());
    }

    static final class Driver {
        final Message seed;
        final String call;
        int st = OFFLINE, place, bonus, rejectsToday, devState = -1;
        long since = System.currentTimeMillis(), onlineSince, priorityUntil;
        double balance, lat, lon;
        boolean located, wop;
        float aad = 1, icd = 100;
        String prio, town, street, house;
        Order order, next, lastDone;
        final List<Order> finished = new ArrayList<>();
        final List<Message> bindings = new ArrayList<>();
        final Map<Integer, long[]> periods = new LinkedHashMap<>();
        final Set<Integer> read = new HashSet<>();
        final Map<String, byte[]> photos = new LinkedHashMap<>();

        Driver(Message seed) {
            this.seed = seed;
            call = seed.getProperty("d");
            place = num(seed, "pl");
            balance = Double.parseDouble(seed.getProperty("balance"));
            bonus = num(seed, "b-balance");
            prio = seed.getProperty("prio");
        }

        boolean light() {
            return "1".equals(seed.getProperty("il"));
        }

        boolean online() {
            return order == null && (st == READY || st == PAUSED);
        }
    }

    static final class Order {
        final Message data;
        final int id;
        final boolean light, intercity;
        final long created = System.currentTimeMillis(), wt;
        int status = FREE, atime = 10, price;
        String reservedFor;
        Driver driver;
        long cot, scwt, ended;
        final Set<String> rejectedBy = new HashSet<>();

        Order(Message data, long now) {
            this.data = data;
            id = num(data, "id");
            light = "1".equals(data.getProperty("il"));
            intercity = "1".equals(data.getProperty("icity"));
            reservedFor = data.getProperty("rsv");
            wt = data.hasProperty("wtmin") ? now + num(data, "wtmin") * 60000L : 0;
            if (!data.hasProperty("distance") && data.hasProperty("dlat")) {
                data.setProperty("distance", String.valueOf(LocationHelper.getDistanceMeters(dbl(data, "lat"),
                        dbl(data, "lon"), dbl(data, "dlat"), dbl(data, "dlon"))));
            }
        }

        int distance() {
            return num(data, "distance");
        }
    }

    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<String, List<Message>> seeds = new HashMap<>();
    private final Map<Integer, TaximeterParams> tariffs = new HashMap<>();
    private final Map<Integer, RangeCoefficientSet> coefficients = new HashMap<>();
    private int dispatcherRequests;
    private final Message settings;
    private final long started = System.currentTimeMillis();
    private int payments;
    private long clockShift;

    Dispatch(List<String> lines) {
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String kind = line.split("\\|", 2)[0];
            seeds.computeIfAbsent(kind, k -> new ArrayList<>()).add(BaseDeserializer.deserializeMessage(line,
                    BaseStickProtocol.PARAM_NAME_VALUE_SEPARATOR_REGEX, BaseStickProtocol.PARAM_SEPARATOR_REGEX));
        }
        settings = seed("settings").isEmpty() ? new Message() : seed("settings").get(0);
        for (Message m : seed("driver")) {
            drivers.put(m.getProperty("d"), new Driver(m));
        }
        for (Message m : seed("order")) {
            orders.put(num(m, "id"), new Order(m, started));
        }
        for (Message m : seed("tariff")) {
            tariffs.put(num(m, "sid"), new TaximeterParamsDeserializer().fromMessage(m));
            RangeCoefficientSet set = new RangeCoefficientSetDeserializer().fromMessage(m);
            if (set != null) {
                coefficients.put(num(m, "sid"), set);
            }
        }
        for (Message m : seed("binding")) {
            Message b = new Message();
            for (String key : new String[]{"uid", "mp", "ed"}) {
                b.setProperty(key, m.getProperty(key));
            }
            drivers.get(m.getProperty("d")).bindings.add(b);
        }
    }

    /** The server's clock: this machine's, moved on by passTime. */
    private long now() {
        return System.currentTimeMillis() + clockShift;
    }

    /** Moves the server's clock on, as if that much time had passed. */
    synchronized void passTime(long millis) {
        clockShift += millis;
    }

    /** The devstate the driver's app last reported for an offer (mdao), or -1. */
    synchronized int deviceState(String call) {
        return drivers.get(call).devState;
    }

    private List<Message> seed(String kind) {
        return seeds.getOrDefault(kind, new ArrayList<>());
    }

    // ---------------------------------------------------------------- requests

    /** The reply to one request; "st=999" (try again) when the request cannot be read. */
    synchronized String handle(String raw) {
        try {
            return answer(raw);
        } catch (RuntimeException e) {
            System.err.println("dispatch stand-in: cannot answer " + raw.substring(0, Math.min(raw.length(), 200)) + ": " + e);
            return "st=" + RETRY;
        }
    }

    private String answer(String raw) {
        long now = now();
        Message rq = BaseDeserializer.deserializeMessage(raw, BaseStickProtocol.PARAM_NAME_VALUE_SEPARATOR_REGEX,
                BaseStickProtocol.PARAM_SEPARATOR_REGEX);
        String c = rq == null ? null : rq.getProperty("c");
        if ("atxt".equals(c)) {
            return StickSerializers.serialize(new Agreement(seed("agreement").get(0).getProperty("text")));
        }
        String call = rq == null ? null : rq.getProperty("d");
        if ("rpass".equals(c)) {
            return restorePassword(BaseStickProtocol.unEscapeString(call));
        }
        if (call == null || call.isEmpty()) {
            return refusal(NO_CALL_NAME, "Ваш позывной не задан");
        }
        Driver d = drivers.get(call);
        if (d == null || !d.seed.getProperty("p").equals(rq.getProperty("p"))) {
            return refusal(NOT_WORKING, "Неверный позывной или пароль");
        }
        if ("1".equals(d.seed.getProperty("blocked"))) {
            return refusal(BLOCKED, "Работа приложения заблокирована. Обратитесь в диспетчерскую");
        }
        if (rq.getProperty("fa") != null && !rq.getProperty("fa").isEmpty()) {
            return refusal(BLOCKED, "Удалите запрещенные приложения: " + rq.getProperty("fa"));
        }
        seen(d, rq);
        tick(d, now);
        String reply = command(d, c, rq, now);
        return reply == null || reply.isEmpty() ? state(d, null) : reply;
    }

    private String command(Driver d, String c, Message rq, long now) {
        switch (String.valueOf(c)) {
            case "state": return pollState(d);
            case "tsx": return timeShift(rq, now);
            case "on": return driverOn(d, num(rq, "stid"), rq.getProperty("wop"));
            case "stt": return setDriverState(d, num(rq, "stid"));
            case "off": return driverOff(d);
            case "ao": return acceptOrder(d, num(rq, "atime"));
            case "ro": return rejectOrder(d);
            case "to": return takeOrder(d, num(rq, "oid"), num(rq, "atime"));
            case "crsvo": return cancelReservation(d, num(rq, "oid"));
            case "ostt": return setOrderState(d, num(rq, "stid"));
            case "ccl": return callClient(d);
            case "grdist": return returningDistance(d);
            case "eo": return endOrder(d, rq);
            case "rfp": return resetFixedPrice(d);
            case "set-price-addons": return setPriceAddons(d, rq.getProperty("price-addons"));
            case "req": return dispatcherRequest(d, num(rq, "id"));
            case "lsor": return state(d, d.lastDone == null ? "Нет выполненных заказов" : "Чек по заказу №"
                    + d.lastDone.id + " на сумму " + d.lastDone.price + " р. отправлен клиенту");
            case "dc": return calls(d, o -> !o.intercity && o.wt == 0 && (num(rq, "plid") <= 0 || num(o.data, "plid") == num(rq, "plid")));
            case "dcnear": return calls(d, o -> o.wt == 0 && near(d, o));
            case "dcfor": return calls(d, o -> intercity(d, o));
            case "dcadv": return calls(d, o -> o.wt > 0);
            case "rsvs": return reply(d, callList(reserved(d)));
            case "nos": return reply(d, callList(nextOrders(d)));
            case "counts": return carCounts();
            case "dirset": return setDirection(d, rq.getProperty("dtwn"), rq.getProperty("dstr"), rq.getProperty("dh"));
            case "dirclear": d.town = d.street = d.house = null; return state(d, "Направление снято");
            case "st": return statistics(d, now);
            case "acqb": return reply(d, collection(d.bindings));
            case "stacqp": return startPayment(d, rq.getProperty("uid"), Double.parseDouble(rq.getProperty("sum")));
            case "rmbinding": return removeBinding(d, rq.getProperty("uid"));
            case "trnsfr": return transfer(d, rq.getProperty("rcn"), num(rq, "sum"), false);
            case "trnsfrb": return transfer(d, rq.getProperty("cid"), num(rq, "atime"), true);
            case "btb": return bonusesToBill(d, num(rq, "sum"));
            case "pbp": return priorityParams(d, now);
            case "pb": return buyPriority(d, now);
            case "nocomprds": return reply(d, collection(periods(d)));
            case "apply-nocomprds": return buyPeriod(d, num(rq, "ids"), now);
            case "car-photo": return photos(d, rq, "photo");
            case "car-photos": return photos(d, rq, "photo-cf", "photo-cb", "photo-cds", "photo-cps");
            case "rl": return StickSerializers.serialize(ratingLevels());
            case "ri": return StickSerializers.serialize(rating(d, now));
            case "antfs": return reply(d, notices(d, false));
            case "sntfs": return reply(d, notices(d, true));
            case "l99": return sosList(d);
            case "mdao": d.devState = num(rq, "devstate"); return state(d, null);
            case "price-addons": return collection(seed("addon"), "id", "name", "editable");
            case "price-addons-prices": return addonPrices();
            case "places": return classifier("place");
            case "reqs": return classifier("req");
            case "navmthds": return collection(seed("navmethod"), "name", "pkg-name", "uri-pattern", "alt-uri");
            case "cartypes": return classifier("cartype");
            case "carclasses": return classifier("carclass");
            case "cargotypes": return classifier("cargotype");
            default: return state(d, "Неизвестная команда: " + c);
        }
    }

    /** Keeps what every request tells about the device: location and settings. */
    private void seen(Driver d, Message rq) {
        if (rq.hasProperty("aad")) {
            d.aad = Float.parseFloat(rq.getProperty("aad"));
        }
        if (rq.hasProperty("icd")) {
            d.icd = Float.parseFloat(rq.getProperty("icd"));
        }
        if (rq.hasProperty("lat") && rq.hasProperty("lon")) {
            d.lat = dbl(rq, "lat");
            d.lon = dbl(rq, "lon");
            d.located = true;
            if (d.place > 0 && d.order == null) {
                int best = PLACE_METRES;
                for (Message p : seed("place")) {
                    int m = LocationHelper.getDistanceMeters(d.lat, d.lon, dbl(p, "lat"), dbl(p, "lon"));
                    if (m <= best) {
                        best = m;
                        d.place = num(p, "id");
                    }
                }
            }
        }
    }

    /** The changes that come with time alone: the client notified, a late driver hurried, a client not reached. */
    private void tick(Driver d, long now) {
        Order o = d.order;
        if (o == null) {
            return;
        }
        if (d.st == ARRIVED) {
            move(d, CLIENT_NOTIFIED, now);
        } else if (d.st == ARRIVING && now > (o.wt > 0 ? o.wt : o.cot + o.atime * 60000L)) {
            move(d, HURRIED, now);
        } else if ((d.st == CLIENT_NOTIFIED || d.st == CALLING_CLIENT)
                && now > o.scwt + (tariff(o).getPrepaidClientWaitingSeconds() + MISSED_AFTER_FREE_WAIT_S) * 1000L) {
            move(d, MISSED_CLIENT, now);
        }
    }

    private static void move(Driver d, int st, long now) {
        d.st = st;
        d.since = now;
    }

    private String pollState(Driver d) {
        if (d.st == READY && d.order == null) {
            for (Order o : orders.values()) {
                if ("1".equals(o.data.getProperty("auto")) && listable(d, o) && o.wt == 0 && !o.rejectedBy.contains(d.call)
                        && (num(o.data, "plid") == d.place || (d.located && d.light()
                        && distanceTo(d, o) <= d.aad * 1000))) {
                    offer(d, o);
                    break;
                }
            }
        }
        return state(d, null);
    }

    private String timeShift(Message rq, long received) {
        TimeShift ts = new TimeShiftDeserializer().fromMessage(rq);
        if (ts.getServerReceiveTime() < 0 || ts.getServerSendTime() < 0) {
            ts.setServerReceiveTime(received);
            ts.setServerSendTime(now());
        }
        return StickSerializers.serialize(ts);
    }

    // ---------------------------------------------------------------- shift

    private String driverOn(Driver d, int stid, String wop) {
        if (d.st != OFFLINE) {
            return setDriverState(d, stid);
        }
        if (wop != null && d.seed.hasProperty("wop")) {
            d.wop = "1".equals(wop);
        }
        d.onlineSince = now();
        move(d, stid == 2 ? PAUSED : READY, d.onlineSince);
        return state(d, null);
    }

    private String setDriverState(Driver d, int stid) {
        if (!d.online()) {
            return state(d, d.st == OFFLINE ? "Вы не на смене" : "Во время заказа это недоступно");
        }
        move(d, stid == 2 ? PAUSED : READY, now());
        return state(d, null);
    }

    private String driverOff(Driver d) {
        if (d.order != null || d.next != null) {
            return state(d, "Нельзя завершить смену во время заказа");
        }
        move(d, OFFLINE, now());
        return state(d, null);
    }

    // ---------------------------------------------------------------- orders

    /** Offers an order to a driver who is on shift and free: the driver's state becomes 3. */
    synchronized void offer(String call, int orderId) {
        Driver d = drivers.get(call);
        Order o = orders.get(orderId);
        if (d == null || o == null || !d.online() || !listable(d, o) && !reserved(d).contains(o)) {
            throw new IllegalStateException("Order " + orderId + " cannot be offered to " + call);
        }
        offer(d, o);
    }

    private void offer(Driver d, Order o) {
        o.status = OFFERED;
        o.driver = d;
        d.order = o;
        move(d, ACCEPTING, now());
    }

    /** The price stored by the end of an order, or null while it is not completed. */
    synchronized Integer finishedPrice(int orderId) {
        Order o = orders.get(orderId);
        return o != null && o.status == DONE ? o.price : null;
    }

    private void assign(Driver d, Order o, int atime, long now) {
        o.status = ACTIVE;
        o.driver = d;
        o.cot = now;
        o.atime = atime > 0 ? atime : 10;
        d.order = o;
        move(d, ARRIVING, now);
    }

    private String acceptOrder(Driver d, int atime) {
        if (d.st != ACCEPTING) {
            return state(d, "Нет предложенного заказа");
        }
        assign(d, d.order, atime, now());
        return state(d, null);
    }

    private String rejectOrder(Driver d) {
        Order o = d.order;
        if (o == null) {
            return state(d, "Нет текущего заказа");
        }
        o.rejectedBy.add(d.call);
        d.rejectsToday++;
        free(o);
        release(d, now());
        return state(d, "Вы отказались от заказа");
    }

    private static void free(Order o) {
        o.status = FREE;
        o.driver = null;
    }

    /** The driver leaves the current order: the next one taken, if any, starts; else the driver is ready. */
    private void release(Driver d, long now) {
        d.order = null;
        if (d.next != null) {
            Order n = d.next;
            d.next = null;
            assign(d, n, n.atime, now);
        } else {
            d.onlineSince = now;
            move(d, READY, now);
        }
    }

    private String takeOrder(Driver d, int oid, int atime) {
        Order o = orders.get(oid);
        if (o == null || o.status != FREE || !(listable(d, o) || reserved(d).contains(o))) {
            return state(d, "Заказ уже недоступен");
        }
        if ("1".equals(o.data.getProperty("call-state"))) {
            return state(d, "Заказ временно заблокирован");
        }
        long now = now();
        if (d.online()) {
            assign(d, o, atime, now);
            return state(d, null);
        }
        if (d.order != null && d.order.status == ACTIVE && d.next == null && d.light()) {
            o.status = NEXT;
            o.driver = d;
            o.atime = atime > 0 ? atime : 10;
            d.next = o;
            return state(d, "Заказ №" + o.id + " взят следующим");
        }
        return state(d, d.st == OFFLINE ? "Вы не на смене" : "Сейчас взять заказ нельзя");
    }

    private String cancelReservation(Driver d, int oid) {
        Order o = orders.get(oid);
        if (o != null && o == d.next) {
            d.next = null;
            free(o);
            return state(d, "Вы отказались от следующего заказа");
        }
        if (o != null && o.status == FREE && d.call.equals(o.reservedFor)) {
            o.reservedFor = null;
            return state(d, "Бронь заказа №" + oid + " снята");
        }
        return state(d, "Заказ не найден");
    }

    private String setOrderState(Driver d, int stid) {
        long now = now();
        if (stid == 1 && (d.st == ARRIVING || d.st == HURRIED)) {
            d.order.scwt = now;
            move(d, ARRIVED, now);
        } else if (stid == 7 && d.order != null && d.order.status == ACTIVE && d.st != SEATED) {
            move(d, SEATED, now);
        } else {
            return state(d, "Недоступно в текущем состоянии");
        }
        return state(d, null);
    }

    private String callClient(Driver d) {
        if (d.order == null || d.order.status != ACTIVE) {
            return state(d, "Нет текущего заказа");
        }
        if (d.st == CLIENT_NOTIFIED) {
            move(d, CALLING_CLIENT, now());
        }
        return state(d, "Соединяем с клиентом, ожидайте звонка");
    }

    /** How far the driver must go back: for an intercity order the straight line to the pickup, else nothing. */
    private String returningDistance(Driver d) {
        if (d.st != SEATED) {
            return state(d, "Нет заказа в пути");
        }
        Order o = d.order;
        Distance distance = !o.intercity ? new Distance(0, Distance.TYPE.ROUTE)
                : d.located ? new Distance(distanceTo(d, o), Distance.TYPE.DIRECT)
                : new Distance(o.distance(), Distance.TYPE.ROUTE);
        return StickSerializers.serialize(distance);
    }

    private String endOrder(Driver d, Message rq) {
        Order o = orders.get(num(rq, "oid"));
        if (o == null || o != d.order) {
            return state(d, o != null && o.driver == d && o.status >= DONE ? null : "Заказ не найден");
        }
        long now = now();
        int stid = num(rq, "stid");
        if (stid == 2 && d.st == SEATED) {
            o.status = DONE;
            o.price = num(rq, "pr");
            o.ended = now;
            d.balance -= commission(d, now) * o.price;
            d.finished.add(o);
            d.lastDone = o;
            release(d, now);
            return state(d, "Заказ завершен. Стоимость " + o.price + " р.");
        }
        if (stid == 9 && (d.st == HURRIED || d.st == MISSED_CLIENT)) {
            o.status = CANCELLED;
            o.ended = now;
            release(d, now);
            return state(d, "Заказ снят");
        }
        return state(d, "Заказ нельзя завершить в текущем состоянии");
    }

    private double commission(Driver d, long now) {
        for (Map.Entry<Integer, long[]> e : d.periods.entrySet()) {
            if (now >= e.getValue()[0] && now < e.getValue()[1]) {
                return dbl(period(e.getKey()), "cms");
            }
        }
        return dbl(d.seed, "cms");
    }

    private String resetFixedPrice(Driver d) {
        if (d.st != SEATED) {
            return state(d, "Клиент еще не в машине");
        }
        if ("1".equals(d.order.data.getProperty("tax"))) {
            return state(d, "Заказ уже по таксометру");
        }
        d.order.data.setProperty("tax", "1");
        return state(d, "Заказ переведен на таксометр");
    }

    private String setPriceAddons(Driver d, String ids) {
        if (d.order == null || d.order.status != ACTIVE) {
            return state(d, "Нет текущего заказа");
        }
        d.order.data.setProperty("price-addons", ids == null ? "" : ids);
        return state(d, null);
    }

    private String dispatcherRequest(Driver d, int id) {
        String reason = null;
        for (Message m : seed("req")) {
            reason = num(m, "id") == id ? m.getProperty("name") : reason;
        }
        if (reason == null) {
            return state(d, "Неизвестный запрос");
        }
        return state(d, "Запрос «" + reason + "» отправлен диспетчеру (№" + ++dispatcherRequests + ")");
    }

    // ---------------------------------------------------------------- lists

    /** A free order of the driver's mode that no other driver holds or has reserved. */
    private static boolean listable(Driver d, Order o) {
        return o.status == FREE && o.light == d.light() && o.reservedFor == null;
    }

    private boolean near(Driver d, Order o) {
        return d.located ? distanceTo(d, o) <= NEAR_METRES : num(o.data, "plid") == d.place;
    }

    private static boolean intercity(Driver d, Order o) {
        return o.intercity && d.icd > 0 && (d.icd >= 100 || o.distance() <= d.icd * 1000);
    }

    private static int distanceTo(Driver d, Order o) {
        return LocationHelper.getDistanceMeters(d.lat, d.lon, dbl(o.data, "lat"), dbl(o.data, "lon"));
    }

    private List<Order> select(Driver d, Predicate<Order> filter) {
        List<Order> result = new ArrayList<>();
        for (Order o : orders.values()) {
            if (listable(d, o) && filter.test(o)) {
                result.add(o);
            }
        }
        return result;
    }

    private List<Order> reserved(Driver d) {
        List<Order> result = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.status == FREE && d.call.equals(o.reservedFor)) {
                result.add(o);
            }
        }
        return result;
    }

    private List<Order> nextOrders(Driver d) {
        List<Order> result = new ArrayList<>();
        if (d.next != null) {
            result.add(d.next);
            return result;
        }
        return select(d, o -> !o.intercity && o.wt == 0);
    }

    private String calls(Driver d, Predicate<Order> filter) {
        return reply(d, callList(select(d, filter)));
    }

    private static List<Message> callList(List<Order> list) {
        List<Message> result = new ArrayList<>();
        for (Order o : list) {
            Message m = new Message();
            for (String key : CALL_KEYS) {
                m.setProperty(key, o.data.getProperty(key));
            }
            m.setProperty("t", String.valueOf(o.wt > 0 ? o.wt : o.created));
            result.add(m);
        }
        return result;
    }

    /** A list reply, or the full state when the list is empty (the app has no empty-list form). */
    private String reply(Driver d, String list) {
        return list == null ? state(d, null) : list;
    }

    private String reply(Driver d, List<Message> list) {
        return reply(d, collection(list));
    }

    /** Writes "0=k$v#k$v|1=..." without escaping, as the app reads it (navigation patterns keep their brackets). */
    private static String collection(List<Message> items, String... keys) {
        if (items.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            sb.append(i == 0 ? "" : "|").append(i).append('=');
            Map<String, String> props = items.get(i).getProperties();
            int n = 0;
            for (String key : keys.length > 0 ? List.of(keys) : props.keySet()) {
                if (props.get(key) != null) {
                    sb.append(n++ == 0 ? "" : "#").append(key).append('$').append(props.get(key));
                }
            }
        }
        return sb.toString();
    }

    private String classifier(String kind) {
        Map<Integer, String> map = new LinkedHashMap<>();
        for (Message m : seed(kind)) {
            map.put(num(m, "id"), m.getProperty("name"));
        }
        return map.isEmpty() ? "-" : BaseSerializer.serializeMapDefault(map);
    }

    /** The addon prices by service: "sid=addonId$price#addonId$price|...". */
    private String addonPrices() {
        Map<Integer, Message> bySid = new LinkedHashMap<>();
        for (Message m : seed("addonprice")) {
            bySid.computeIfAbsent(num(m, "sid"), k -> new Message()).setProperty(m.getProperty("id"), m.getProperty("price"));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Message> e : bySid.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "|").append(e.getKey()).append('=')
                    .append(collection(List.of(e.getValue())).substring(2));
        }
        return sb.length() == 0 ? "-" : sb.toString();
    }

    private String carCounts() {
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (Message p : seed("place")) {
            counts.put(num(p, "id"), 0);
        }
        for (Driver x : drivers.values()) {
            if (x.online() && counts.containsKey(x.place)) {
                counts.merge(x.place, 1, Integer::sum);
            }
        }
        return counts.isEmpty() ? "-" : BaseSerializer.serializeMapDefault(counts);
    }

    private String sosList(Driver d) {
        Map<Integer, String> map = soses(d);
        return map.isEmpty() ? state(d, null) : BaseSerializer.serializeMapDefault(map);
    }

    /** The other drivers on shift who have their own SOS (m99) set: the l99 list, and has99 in the state. */
    private Map<Integer, String> soses(Driver d) {
        Map<Integer, String> map = new LinkedHashMap<>();
        for (Driver x : drivers.values()) {
            if (x != d && x.st != OFFLINE && "1".equals(x.seed.getProperty("m99"))) {
                map.put(Integer.parseInt(x.call), x.call + ": " + placeName(x.place));
            }
        }
        return map;
    }

    private String placeName(int id) {
        for (Message p : seed("place")) {
            if (num(p, "id") == id) {
                return p.getProperty("name");
            }
        }
        return "-";
    }

    private List<Message> notices(Driver d, boolean sound) {
        List<Message> result = new ArrayList<>();
        for (Message n : seed("notice")) {
            if ("1".equals(n.getProperty("snd")) == sound && !(sound && d.read.contains(num(n, "id")))) {
                Message m = new Message();
                for (String key : new String[]{"id", "dt", "from", "m"}) {
                    m.setProperty(key, n.getProperty(key));
                }
                m.setProperty("rd", d.read.contains(num(n, "id")) ? "1" : "0");
                result.add(m);
            }
        }
        for (Message m : result) {
            d.read.add(num(m, "id"));
        }
        return result;
    }

    // ---------------------------------------------------------------- direction, statistics, money

    private String setDirection(Driver d, String town, String street, String house) {
        if (town == null || town.isEmpty() || street == null || street.isEmpty() || house == null || house.isEmpty()) {
            return state(d, "Укажите город, улицу и дом");
        }
        d.town = town;
        d.street = street;
        d.house = house;
        return state(d, "Направление: " + town + ", " + street + ", " + house);
    }

    private String statistics(Driver d, long now) {
        String today = day(now);
        int count = 0, sum = 0;
        double paid = 0;
        for (Order o : d.finished) {
            if (day(o.ended).equals(today)) {
                count++;
                sum += o.price;
                paid += commission(d, o.ended) * o.price;
            }
        }
        StringBuilder sb = new StringBuilder("balance");
        sb.append(periods(d).isEmpty() ? ",no-comission-periods" : "").append("#Баланс:").append(money(d.balance)).append(" р.");
        sb.append("|bonuses#Бонусы:").append(d.bonus);
        sb.append("|Заказов сегодня:").append(count);
        sb.append("|Сумма заказов сегодня:").append(sum).append(" р.");
        sb.append("|Комиссия сегодня:").append(money(paid)).append(" р.");
        sb.append("|Комиссия:").append(Math.round(commission(d, now) * 100)).append("%");
        sb.append("|Приоритет:").append(priority(d, now));
        sb.append("|carphoto#Фото водителя:").append(d.photos.containsKey("photo") ? "получено" : "нет");
        sb.append("|carphotos#Фото автомобиля:").append(d.photos.containsKey("photo-cf") ? "получено" : "нет");
        if (!d.light()) {
            sb.append("|rating#Рейтинг:").append(rating(d, now).getRating());
        }
        if (d.lastDone != null) {
            sb.append("|receipt#Последний заказ:№").append(d.lastDone.id).append(", ").append(d.lastDone.price).append(" р.");
        }
        return sb.toString();
    }

    private String startPayment(Driver d, String uid, double sum) {
        if (uid != null && d.bindings.stream().noneMatch(b -> uid.equals(b.getProperty("uid")))) {
            return state(d, "Карта не найдена");
        }
        if (sum <= 0) {
            return state(d, "Неверная сумма");
        }
        // The billing stand-in: the payment page is the failure page, so every payment ends unpaid.
        String payment = "p-" + d.call + "-" + (++payments);
        Message m = new Message();
        m.setProperty("rurl", FAILURE_URL + "?payment=" + payment);
        m.setProperty("pareq", payment);
        m.setProperty("termurl", FAILURE_URL + "?term=" + payment);
        m.setProperty("uid", uid == null ? payment : uid);
        m.setProperty("sum", BaseStickProtocol.toString(sum));
        return StickSerializers.serialize(m);
    }

    private String removeBinding(Driver d, String uid) {
        boolean removed = d.bindings.removeIf(b -> b.getProperty("uid").equals(uid));
        return state(d, removed ? "Карта удалена" : "Карта не найдена");
    }

    private String transfer(Driver d, String to, int sum, boolean bonuses) {
        Driver r = drivers.get(to);
        if (r == null || r == d) {
            return state(d, "Водитель с позывным " + to + " не найден");
        }
        if (sum < 1 || sum > (bonuses ? d.bonus : d.balance)) {
            return state(d, "Недостаточно средств для перевода");
        }
        if (bonuses) {
            d.bonus -= sum;
            r.bonus += sum;
        } else {
            d.balance -= sum;
            r.balance += sum;
        }
        return state(d, "Переведено " + sum + (bonuses ? " бонусов" : " р.") + " водителю " + to);
    }

    private String bonusesToBill(Driver d, int sum) {
        if (sum < 1 || sum > d.bonus) {
            return state(d, "Недостаточно бонусов");
        }
        d.bonus -= sum;
        d.balance += sum;
        return state(d, sum + " бонусов зачислено на баланс");
    }

    private String priority(Driver d, long now) {
        return now < d.priorityUntil ? settings.getProperty("prio-name") + " до " + format("dd.MM.yyyy HH:mm", d.priorityUntil) : d.prio;
    }

    private String priorityParams(Driver d, long now) {
        Message m = new Message();
        m.setProperty("priority", priority(d, now));
        m.setProperty("priority_starts", now < d.priorityUntil ? "после " + format("dd.MM.yyyy HH:mm", d.priorityUntil) : "с момента покупки");
        m.setProperty("priority_buy_days", settings.getProperty("prio-days"));
        m.setProperty("priority_buy_price", settings.getProperty("prio-price"));
        return StickSerializers.serialize(m);
    }

    private String buyPriority(Driver d, long now) {
        int price = num(settings, "prio-price");
        if (d.bonus < price) {
            return state(d, "Недостаточно бонусов");
        }
        d.bonus -= price;
        d.priorityUntil = Math.max(now, d.priorityUntil) + num(settings, "prio-days") * 86400000L;
        return state(d, "Приоритет: " + priority(d, now));
    }

    private Message period(int id) {
        for (Message p : seed("period")) {
            if (num(p, "id") == id) {
                return p;
            }
        }
        return null;
    }

    private List<Message> periods(Driver d) {
        List<Message> result = new ArrayList<>();
        for (Message p : seed("period")) {
            if (num(p, "sid") != num(d.seed, "sid")) {
                continue;
            }
            Message m = new Message();
            for (String key : new String[]{"id", "sid", "name", "hcnt", "cms", "pr"}) {
                m.setProperty(key, p.getProperty(key));
            }
            long[] bought = d.periods.get(num(p, "id"));
            if (bought != null) {
                m.setProperty("start-dt", format("yyyy-MM-dd'T'HH:mm", bought[0]));
                m.setProperty("end-dt", format("yyyy-MM-dd'T'HH:mm", bought[1]));
            } else if (p.hasProperty("starth")) {
                m.setProperty("start-dt", format("yyyy-MM-dd'T'HH:mm", periodStart(p, 0)));
            }
            result.add(m);
        }
        return result;
    }

    private long periodStart(Message p, long now) {
        return p.hasProperty("starth") ? (started / 3600000L + num(p, "starth")) * 3600000L : now;
    }

    private String buyPeriod(Driver d, int id, long now) {
        Message p = period(id);
        if (p == null || num(p, "sid") != num(d.seed, "sid")) {
            return state(d, "Период не найден");
        }
        if (d.periods.containsKey(id)) {
            return state(d, "Период уже приобретен Вами ранее");
        }
        if (d.balance < num(p, "pr")) {
            return state(d, "Недостаточно средств");
        }
        d.balance -= num(p, "pr");
        long start = periodStart(p, now);
        d.periods.put(id, new long[]{start, start + num(p, "hcnt") * 3600000L});
        return state(d, "Период «" + p.getProperty("name") + "» приобретен");
    }

    private String photos(Driver d, Message rq, String... keys) {
        int bytes = 0;
        for (String key : keys) {
            byte[] photo = Base64.getDecoder().decode(rq.getProperty(key));
            d.photos.put(key, photo);
            bytes += photo.length;
        }
        return state(d, (keys.length == 1 ? "Фото получено" : "Фото получены") + " (" + (bytes + 1023) / 1024 + " КБ)");
    }

    private List<RatingLevelInfo> ratingLevels() {
        List<RatingLevelInfo> result = new ArrayList<>();
        for (Message m : seed("ratinglevel")) {
            result.add(new RatingLevelInfo(m.getProperty("n"), num(m, "bv")));
        }
        return result;
    }

    /** Today's rating grows by 10 a completed order; money is today's completed orders. */
    private DriverRatingInfo rating(Driver d, long now) {
        int count = 0, money = 0;
        for (Order o : d.finished) {
            if (day(o.ended).equals(day(now))) {
                count++;
                money += o.price;
            }
        }
        Message s = d.seed;
        return new DriverRatingInfo(-1, num(s, "r") + 10 * count, num(s, "br"), num(s, "ar"), num(s, "pr"), money,
                num(s, "pmn"), num(s, "ad"), num(s, "rr") + d.rejectsToday);
    }

    private String restorePassword(String call) {
        Driver d = call == null ? null : drivers.get(call);
        if (d == null) {
            return refusal(NOT_WORKING, "Позывной " + call + " не найден");
        }
        return refusal(NOT_WORKING, "Пароль отправлен в SMS на номер " + d.seed.getProperty("phone"));
    }

    // ---------------------------------------------------------------- state replies

    private String refusal(int st, String m) {
        Message s = new Message();
        s.setProperty("st", String.valueOf(st));
        s.setProperty("m", m);
        s.setProperty("fa", settings.getProperty("fa"));
        return StickSerializers.serialize(s);
    }

    private TaximeterParams tariff(Order o) {
        return tariffs.get(num(o.data, "sid"));
    }

    /** The full snapshot of the driver's state, "st" first; the tariff keys while an order is held. */
    String state(Driver d, String m) {
        Message s = new Message();
        s.setProperty("st", String.valueOf(d.st));
        s.setProperty("m", m);
        s.setProperty("t", String.valueOf(d.since));
        s.setProperty("il", d.light() ? "1" : "0");
        s.setProperty("sid", d.seed.getProperty("sid"));
        s.setProperty("balance", BaseStickProtocol.toString(d.balance));
        s.setProperty("b-balance", String.valueOf(d.bonus));
        s.setProperty("cmsk", "0");
        s.setProperty("dc", String.valueOf(select(d, o -> !o.intercity && o.wt == 0).size()));
        s.setProperty("dcf", String.valueOf(select(d, o -> intercity(d, o)).size()));
        s.setProperty("rsvc", String.valueOf(reserved(d).size()));
        int unread = 0;
        for (Message n : seed("notice")) {
            unread += !"1".equals(n.getProperty("snd")) && !d.read.contains(num(n, "id")) ? 1 : 0;
        }
        s.setProperty("anncnt", String.valueOf(unread));
        if (d.seed.hasProperty("wop")) {
            s.setProperty("wop", d.wop ? "1" : "0");
        }
        s.setProperty("m99", d.seed.getProperty("m99"));
        s.setProperty("has99", soses(d).isEmpty() ? null : "1");
        s.setProperty("fa", settings.getProperty("fa"));
        if (d.town != null) {
            s.setProperty("dtwn", d.town);
            s.setProperty("dstr", d.street);
            s.setProperty("dh", d.house);
        }
        s.setProperty("pln", String.valueOf(d.place <= 0 ? -1 : queuePosition(d)));
        Order o = d.order;
        if (o == null) {
            s.setProperty("pl", d.place > 0 ? String.valueOf(d.place) : null);
            return StickSerializers.serialize(s);
        }
        s.setProperty("oid", String.valueOf(o.id));
        s.setProperty("pl", o.data.getProperty("addr"));
        s.setProperty("plto", o.data.getProperty("daddr"));
        for (String key : ORDER_STATE_KEYS) {
            String value = o.data.getProperty(key);
            s.setProperty(key, value == null || value.isEmpty() ? null : value);
        }
        if (!"1".equals(o.data.getProperty("tax"))) {
            s.setProperty("rp", o.data.getProperty("pr"));
        }
        s.setProperty("wt", o.wt > 0 ? String.valueOf(o.wt) : null);
        s.setProperty("cot", o.cot > 0 ? String.valueOf(o.cot) : null);
        s.setProperty("scwt", o.scwt > 0 ? String.valueOf(o.scwt) : null);
        s.setProperty("rsvo", d.call.equals(o.reservedFor) ? "1" : null);
        s.setProperty("noid", String.valueOf(!d.light() ? -1 : d.next != null ? d.next.id : 0));
        new TaximeterParamsSerializer().toMessage(tariff(o), s);
        RangeCoefficientSet set = coefficients.get(num(o.data, "sid"));
        if (set != null) {
            new RangeCoefficientSetSerializer().toMessage(set, s);
        }
        return StickSerializers.serialize(s);
    }

    /** 1-based place in the queue of free drivers at the driver's place, by the time they became free; 0 when not queued. */
    private int queuePosition(Driver d) {
        if (!d.online()) {
            return 0;
        }
        int position = 1;
        for (Driver x : drivers.values()) {
            position += x != d && x.online() && x.place == d.place && x.onlineSince < d.onlineSince ? 1 : 0;
        }
        return position;
    }

    // ---------------------------------------------------------------- helpers

    static int num(Message m, String key) {
        String v = m.getProperty(key);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.trim());
    }

    static double dbl(Message m, String key) {
        String v = m.getProperty(key);
        return v == null || v.isEmpty() ? 0 : Double.parseDouble(v.trim().replace(',', '.'));
    }

    private static String money(double value) {
        return BaseStickProtocol.toString(Math.round(value * 100) / 100.0);
    }

    private static String day(long time) {
        return format("yyyy-MM-dd", time);
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
