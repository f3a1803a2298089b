// Stand-in for the app's server (not part of the app): its state, loaded from stubs/server/data and changed by
// the app's uploads for the length of the run, and the answer to every call, computed from the request and that state.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import server.StandInServer.Reply;
import server.StandInServer.Request;

class Store {

    static final String AUTH_FAILURE = "<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>";
    static final String COOKIE = "ASPSESSIONIDSTANDIN";
    /** Keys of the app's Survey model (dao) that the server reads or changes in a stored survey. */
    static final String SURVEY_ID = "serverID", ACCEPTANCE_REQUIRED = "acceptanceRequired", STAT = "stat";

    final File data;
    String baseUrl;
    final Gson gson = new Gson();
    final JsonArray users, surveys, resources, opportunities, msp;
    final JsonObject quotas, translations, portal, datasets;
    final Map<String, JsonObject> sessions = new HashMap<>();
    final Map<String, JsonObject> tokens = new HashMap<>();
    /** Uploads kept for the run: posted survey data, attachments (id → record), half-done chunked uploads. */
    final Map<String, Map<String, String>> posted = new HashMap<>();
    final Map<String, JsonObject> attachments = new HashMap<>();
    final Map<String, JsonObject> uploadSlots = new HashMap<>();
    final Map<String, ByteArrayOutputStream> chunks = new HashMap<>();
    final List<JsonObject> history = new ArrayList<>(), blackBox = new ArrayList<>(), registrations = new ArrayList<>();
    int counter = 1000;

    Store(File data) throws Exception {
        this.data = data;
        users = json("users.json").getAsJsonArray();
        surveys = json("surveys.json").getAsJsonArray();
        resources = json("resources.json").getAsJsonArray();
        opportunities = json("opportunities.json").getAsJsonArray();
        msp = json("msp.json").getAsJsonArray();
        quotas = json("quotas.json").getAsJsonObject();
        translations = json("translations.json").getAsJsonObject();
        portal = json("portal.json").getAsJsonObject();
        datasets = json("datasets.json").getAsJsonObject();
    }

    private JsonElement json(String name) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean b(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.getAsBoolean();
    }

    synchronized Reply handle(Request q) throws Exception {
        String path = q.path.toLowerCase();
        if (path.equals("/loginprocess.asp")) return login(q);
        if (path.equals("/mobile/getglobalization.asp")) return globalization(q);
        if (path.equals("/mobiaudit/skipsandtriggers2execute_manifest.js")) return manifest();
        if (path.equals("/oauth/connect/authorize")) return authorize(q);
        if (path.startsWith("/api/v")) return api(q);
        if (path.equals("/mediahub/upload")) return mediaHubChunk(q);
        if (path.equals("/mobiaudit/proxy.asp") && "getidalias".equals(q.p("proxyCommand"))) {
            JsonObject u = user(q.p("login"), q.p("password"));
            return u == null || b(u, "blocked") ? Reply.status(401, "") : Reply.text("text/plain", s(u, "identityAlias"));
        }
        // Everything else needs a user: by credentials in the form (answered with a session cookie) or by that cookie.
        JsonObject u = null;
        Reply r = new Reply();
        if (q.p("username") != null) {
            u = user(q.p("username"), q.p("password"));
            if (u != null && !b(u, "blocked")) {
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, u);
                r.headers.put("Set-Cookie", COOKIE + "=" + sid + "; path=/");
            } else {
                return Reply.text("text/xml", authFailure(q.p("username")));
            }
        } else if (q.cookies.get(COOKIE) != null) {
            u = sessions.get(q.cookies.get(COOKIE));
        }
        if (u == null && path.equals("/mobiaudit/getdataset.asp") && q.p("IdentityAlias") != null) {
            // The opportunity query carries neither credentials nor cookies: its identity alias names the user.
            for (JsonElement e : users) if (q.p("IdentityAlias").equals(s(e.getAsJsonObject(), "identityAlias"))) u = e.getAsJsonObject();
        }
        if (u == null) {
            return path.startsWith("/mobiaudit/") || path.startsWith("/mystservices/") ? Reply.status(401, AUTH_FAILURE) : loginPage();
        }
        Reply a = answer(path, q, u);
        a.headers.putAll(r.headers);
        return a;
    }

    JsonObject user(String login, String password) {
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (s(u, "login").equalsIgnoreCase(login == null ? "" : login) && s(u, "password").equals(password)) return u;
        }
        return null;
    }

    /** A wrong password, a blocked account, or one blocked until its password is changed. */
    String authFailure(String login) {
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (s(u, "login").equalsIgnoreCase(login) && b(u, "blocked")) {
                return AUTH_FAILURE + "<Reason>AccountBlocked" + (b(u, "forcePasswordChange") ? " ForcePasswordChange" : "") + "</Reason>";
            }
        }
        return AUTH_FAILURE;
    }

    Reply login(Request q) {
        JsonObject u = user(q.p("login"), q.p("password"));
        JsonObject o = new JsonObject();
        Reply r;
        if (u == null || b(u, "blocked")) {
            o.addProperty("status", u == null ? "authenticationFailure" : "AccountBlocked");
            r = Reply.text("application/json", o.toString());
        } else {
            String sid = UUID.randomUUID().toString();
            sessions.put(sid, u);
            o.addProperty("status", "ok");
            r = Reply.text("application/json", o.toString());
            r.headers.put("Set-Cookie", COOKIE + "=" + sid + "; path=/");
        }
        return r;
    }

    Reply answer(String path, Request q, JsonObject u) throws Exception {
        String login = s(u, "login");
        switch (path) {
            case "/mobiaudit/getinbox.asp": return Reply.text("application/json", inbox(u).toString());
            case "/mobiaudit/getsurveyxml.asp": return surveyXml(q, login);
            case "/mobiaudit/getprotosurvey.asp": return proto(q.p("protoid"), login);
            case "/mobiaudit/addsurvey.asp": return addSurvey(q, login);
            case "/mobiaudit/surveypost.asp": return surveyPost(q, login);
            case "/mobiaudit/surveysendcompleted.asp": return sendCompleted(q, login);
            case "/mobiaudit/surveyaccept.asp": return accept(q, login);
            case "/mobiaudit/surveydecline.asp": return decline(q, login);
            case "/mobiaudit/deletesurvey.asp": return deleteSurvey(q, login);
            case "/mobiaudit/addhistoryevent.asp": return historyEvent(q, login);
            case "/mobiaudit/getdataset.asp": return dataset(q, u);
            case "/mobiaudit/uploadattachmenttomediahub.asp": return uploadSlot(q, login);
            case "/mobiaudit/deleteattachment.asp": return deleteAttachment(q, login);
            case "/mobiaudit/proxy.asp": return proxy(q, u);
            case "/mobiaudit/getthumbnail.asp": return thumbnail(q, login);
            case "/mobiaudit/getresource.asp": return resource(q.p("guid"), login);
            case "/mobiaudit/getquotas.asp": return quotas(q, login);
            case "/mystservices/service.asp": return mspList(q, u);
            case "/mobiaudit/blackbox.asp": return record(blackBox, q, login, "deviceId", "data");
            case "/mobiaudit/registernotification.asp": return register(q, login, true);
            case "/mobiaudit/unregisternotification.asp": return register(q, login, false);
            case "/": case "/document.asp": return page(q, u);
            default: return Reply.status(404, "Not found: " + q.path);
        }
    }

    // ---- inbox and surveys

    /** The user's inbox: every stored survey of theirs that is neither completed nor declined nor deleted. */
    JsonObject inbox(JsonObject u) {
        String login = s(u, "login");
        JsonObject inbox = new JsonObject();
        JsonObject details = new JsonObject();
        for (String k : new String[]{"fName", "lName", "login", "email", "language", "country", "dateReasonablyPastCriteria"}) {
            if (u.has(k)) details.add(k, u.get(k));
        }
        inbox.add("inboxDetails", details);
        JsonArray list = new JsonArray();
        for (JsonObject e : entries(login)) if (s(e, "state") == null) list.add(e.get("survey"));
        inbox.add("surveys", list);
        JsonArray res = new JsonArray();
        for (JsonElement e : resources) {
            JsonObject r = e.getAsJsonObject();
            if (visible(r, login)) res.add(r.get("resource"));
        }
        inbox.add("resources", res);
        inbox.addProperty("dbPassResources", s(u, "dbPassResources"));
        inbox.addProperty("quotasSupport", quotas.has("quota_families"));
        for (String k : new String[]{"dateShouldBeReasonablyPastDaysCount", "shouldCheckIfAfterStartDate"}) {
            if (u.has(k)) inbox.add(k, u.get(k));
        }
        return inbox;
    }

    boolean visible(JsonObject entry, String login) {
        JsonElement owners = entry.get("owners");
        if (owners == null) return true;
        for (JsonElement o : owners.getAsJsonArray()) if (o.getAsString().equalsIgnoreCase(login)) return true;
        return false;
    }

    List<JsonObject> entries(String login) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : surveys) {
            JsonObject o = e.getAsJsonObject();
            if (s(o, "owner").equalsIgnoreCase(login)) out.add(o);
        }
        return out;
    }

    JsonObject entry(String id, String login) {
        if (id == null) return null;
        for (JsonObject o : entries(login)) if (id.equals(s(o.getAsJsonObject("survey"), SURVEY_ID))) return o;
        return null;
    }

    static Reply xmlError(String message) {
        return Reply.text("text/xml", "<Response stat=\"error\"><Error>" + message + "</Error></Response>");
    }

    /** A survey's or an open opportunity's summary: its fields, and for an opportunity its proto's title. */
    Reply surveyXml(Request q, String login) throws Exception {
        JsonObject e = entry(q.p("SurveyInstanceID"), login), opp = null;
        for (JsonElement o : opportunities) if (s(o.getAsJsonObject(), "SurveyInstanceID").equals(q.p("SurveyInstanceID"))) opp = o.getAsJsonObject();
        boolean summary = "true".equals(q.p("onlysummary"));
        if (e == null && (!summary || opp == null)) return xmlError("Unknown survey");
        JsonObject sv = e != null ? e.getAsJsonObject("survey") : opp.deepCopy();
        if (summary) {
            if (e == null) sv.addProperty("scriptTitle", new String(Files.readAllBytes(new File(data, "protos/" + s(opp, "ProtoSurveyID") + ".xml").toPath()),
                    StandardCharsets.UTF_8).replaceFirst("(?s).*?<Survey [^>]*title=\"([^\"]*)\".*", "$1"));
            StringBuilder sb = new StringBuilder("<Summary>");
            for (Map.Entry<String, JsonElement> f : sv.entrySet()) {
                if (f.getValue().isJsonPrimitive()) sb.append("<Field name=\"").append(f.getKey()).append("\">").append(esc(f.getValue().getAsString())).append("</Field>");
            }
            return Reply.text("text/xml", sb.append("</Summary>").toString());
        }
        Map<String, String> p = posted.get(s(sv, SURVEY_ID));
        if (p != null && p.get("survey") != null && !p.get("survey").isEmpty()) return Reply.text("text/xml", p.get("survey"));
        return proto(s(e, "protoId"), login); // never saved, or emptied (discarded): a new copy of its template
    }

    Reply proto(String protoId, String login) throws Exception {
        boolean mine = false;
        for (JsonObject e : entries(login)) mine |= protoId != null && protoId.equals(s(e, "protoId"));
        File f = new File(data, "protos/" + protoId + ".xml");
        if (!mine || !f.isFile()) return xmlError("Unknown proto");
        return Reply.text("text/xml", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** A new instance of one of the user's surveys (rid), as the app's template surveys make. */
    Reply addSurvey(Request q, String login) {
        JsonObject template = entry(q.p("rid"), login);
        if (template == null) return xmlError("Unknown survey");
        JsonObject copy = template.deepCopy();
        String id = Integer.toString(++counter);
        copy.getAsJsonObject("survey").addProperty(SURVEY_ID, id);
        copy.getAsJsonObject("survey").addProperty("id", id);
        copy.getAsJsonObject("survey").addProperty("template", false);
        copy.addProperty("matrix", q.p("matrix"));
        copy.addProperty("initialRulesOnly", "1".equals(q.p("state")));
        surveys.add(copy);
        return Reply.text("text/xml", "<Response stat=\"ok\" SurveyInstanceID=\"" + id + "\"/>");
    }

    /** The survey's data as the app posts it; kept whole, read back by GetSurveyXML. */
    Reply surveyPost(Request q, String login) {
        String id = q.p("SurveyInstanceID") != null ? q.p("SurveyInstanceID") : q.p("InstanceID");
        JsonObject e = entry(id, login);
        if (e == null) return xmlError("Unknown survey");
        if (q.p("lastSaved") != null) e.getAsJsonObject("survey").addProperty("lastSaved", q.p("lastSaved"));
        posted.put(id, new HashMap<>(q.params));
        return Reply.text("text/xml", "<Response stat=\"ok\"/>");
    }

    Reply sendCompleted(Request q, String login) {
        JsonObject e = entry(q.p("SurveyInstanceID"), login);
        if (e == null || s(e, "state") != null) return xmlError("Unknown survey");
        e.addProperty("state", "completed");
        e.getAsJsonObject("survey").addProperty(STAT, "complete");
        return Reply.text("text/xml", "<Response stat=\"ok\" confirmation=\"C" + (++counter) + "\"/>");
    }

    Reply accept(Request q, String login) {
        JsonObject e = entry(q.p("SurveyInstanceID"), login);
        if (e == null || s(e, "state") != null) return Reply.text("application/json", "{ \"status\": \"error\", \"message\": \"Unknown survey.\" }");
        e.getAsJsonObject("survey").addProperty(ACCEPTANCE_REQUIRED, false);
        return Reply.text("application/json", "{ \"status\": \"accepted\", \"message\": \"\" }");
    }

    Reply decline(Request q, String login) {
        JsonObject e = entry(q.p("SurveyInstanceID"), login);
        if (e == null || s(e, "state") != null) return Reply.text("application/json", "{ \"status\": \"error\", \"message\": \"Unknown survey.\" }");
        e.addProperty("state", "declined");
        e.addProperty("declineReason", q.p("DeclineReason"));
        return Reply.text("application/json", "{ \"status\": \"ok\", \"message\": \"Survey Declined.\" }");
    }

    Reply deleteSurvey(Request q, String login) {
        JsonObject e = entry(q.p("instanceid"), login);
        if (e == null) return xmlError("Unknown survey");
        surveys.remove(e);
        return Reply.text("text/xml", "<Response stat=\"ok\"/>");
    }

    Reply historyEvent(Request q, String login) {
        if (entry(q.p("SurveyInstanceID"), login) == null) return xmlError("Unknown survey");
        return record(history, q, login, "SurveyInstanceID", "eventType", "description", "intParam1", "intParam2");
    }

    Reply record(List<JsonObject> into, Request q, String login, String... keys) {
        JsonObject o = new JsonObject();
        o.addProperty("login", login);
        for (String k : keys) o.addProperty(k, q.p(k));
        into.add(o);
        return Reply.text("text/xml", "<Response stat=\"ok\" count=\"" + into.size() + "\"/>");
    }

    Reply register(Request q, String login, boolean add) {
        registrations.removeIf(r -> login.equals(s(r, "login")) && (q.p("profile") == null || q.p("profile").equals(s(r, "profile"))));
        if (add) return record(registrations, q, login, "application", "registration", "profile");
        return Reply.text("text/xml", "<Response stat=\"ok\" count=\"" + registrations.size() + "\"/>");
    }

    // ---- attachments (MediaHub)

    Reply uploadSlot(Request q, String login) {
        if (entry(q.p("InstanceID"), login) == null) return Reply.text("application/json", "{\"error\":\"Unknown survey\"}");
        String token = UUID.randomUUID().toString();
        JsonObject slot = new JsonObject();
        slot.addProperty("login", login);
        slot.addProperty("instanceID", q.p("InstanceID"));
        slot.addProperty("questionID", q.p("QuestionID"));
        uploadSlots.put(token, slot);
        JsonObject o = new JsonObject(), form = new JsonObject();
        o.addProperty("uploadUrl", baseUrl + "/mediahub/upload");
        form.addProperty("uploadProperties", token);
        o.add("formData", form);
        return Reply.text("application/json", o.toString());
    }

    /** One chunk; the last one stores the attachment. No cookie and no credentials: the token identifies the slot. */
    Reply mediaHubChunk(Request q) throws Exception {
        JsonObject slot = uploadSlots.get(q.p("uploadProperties"));
        byte[] file = q.files.get("file");
        if (slot == null || file == null || !s(slot, "instanceID").equals(q.p("instanceID"))) {
            Reply r = Reply.text("application/json", "{\"error\":\"Invalid upload\"}");
            r.status = 400;
            return r;
        }
        String token = q.p("uploadProperties");
        int chunk = Integer.parseInt(q.p("chunk")), total = Integer.parseInt(q.p("chunks"));
        ByteArrayOutputStream sofar = chunks.computeIfAbsent(token, k -> new ByteArrayOutputStream());
        if (chunk != (slot.has("next") ? slot.get("next").getAsInt() : 0)) {
            Reply r = Reply.text("application/json", "{\"error\":\"Chunk " + chunk + " out of order\"}");
            r.status = 400;
            return r;
        }
        sofar.write(file);
        slot.addProperty("next", chunk + 1);
        if (chunk + 1 < total) return Reply.text("application/json", "");
        String id = Integer.toString(++counter);
        JsonObject a = slot.deepCopy();
        a.addProperty("id", id);
        a.addProperty("name", q.p("name"));
        a.addProperty("password", UUID.randomUUID().toString().substring(0, 8));
        a.addProperty("size", sofar.size());
        a.addProperty("position", attachments.size() + 1);
        a.addProperty("date", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()));
        a.addProperty("content", java.util.Base64.getEncoder().encodeToString(sofar.toByteArray()));
        attachments.put(id, a);
        chunks.remove(token);
        uploadSlots.remove(token);
        JsonObject o = new JsonObject();
        o.addProperty("attachmentId", id);
        o.addProperty("fileName", q.p("name"));
        o.addProperty("size", sofar.size());
        return Reply.text("application/json", o.toString());
    }

    Reply deleteAttachment(Request q, String login) {
        JsonObject a = attachments.get(q.p("ImageID"));
        if (a == null || !login.equals(s(a, "login"))) return xmlError("Unknown attachment");
        attachments.remove(q.p("ImageID"));
        return Reply.text("text/xml", "<Response stat=\"ok\"/>");
    }

    Reply proxy(Request q, JsonObject u) throws Exception {
        String cmd = q.p("proxyCommand");
        if ("applyforopp".equals(cmd)) return apply(q, u);
        JsonObject a = attachments.get(q.p("ID"));
        if (a == null || !s(a, "login").equals(s(u, "login")) || !s(a, "password").equals(q.p("password"))) {
            return Reply.status(404, "No such attachment");
        }
        Reply r = new Reply();
        r.type = "getimage".equals(cmd) ? "image/jpeg" : "application/octet-stream";
        r.body = java.util.Base64.getDecoder().decode(s(a, "content"));
        return r;
    }

    /** A 160x160 (W x H) copy of an image: a stored attachment by id, or a logo by its URL path. */
    Reply thumbnail(Request q, String login) throws Exception {
        String url = q.p("URL");
        byte[] src = null;
        JsonObject a = attachments.get(url);
        if (a != null && login.equals(s(a, "login"))) src = java.util.Base64.getDecoder().decode(s(a, "content"));
        else {
            String path = url.replaceFirst("^https?://[^/]+", "").replaceFirst("^/+", "");
            File f = new File(data, path);
            if (path.startsWith("logos/") && !path.contains("..") && f.isFile()) src = Files.readAllBytes(f.toPath());
        }
        BufferedImage img = src == null ? null : ImageIO.read(new ByteArrayInputStream(src));
        if (img == null) return Reply.status(404, "No image");
        int w = Integer.parseInt(q.p("W")), h = Integer.parseInt(q.p("H"));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(out, "png", o);
        Reply r = new Reply();
        r.type = "image/png";
        r.body = o.toByteArray();
        return r;
    }

    Reply resource(String guid, String login) throws Exception {
        for (JsonElement e : resources) {
            JsonObject r = e.getAsJsonObject();
            if (visible(r, login) && s(r.getAsJsonObject("resource"), "guid").equals(guid)) {
                Reply out = new Reply();
                out.type = s(r.getAsJsonObject("resource"), "contentType");
                out.body = Files.readAllBytes(new File(data, s(r, "file")).toPath());
                return out;
            }
        }
        return Reply.status(404, "No such resource");
    }

    // ---- datasets: raw dataset sync, attachment lists, opportunities

    Reply dataset(Request q, JsonObject u) throws Exception {
        JsonReader reader = new JsonReader(new StringReader(q.p("post")));
        reader.setLenient(true);
        JsonObject req = JsonParser.parseReader(reader).getAsJsonObject();
        String name = s(req.getAsJsonObject("dataset"), "datasetname");
        Map<String, String> params = new HashMap<>();
        for (JsonElement p : req.getAsJsonArray("parameters")) {
            params.put(s(p.getAsJsonObject(), "name"), s(p.getAsJsonObject(), "value"));
        }
        JsonArray rows = new JsonArray();
        String login = s(u, "login");
        if (name.endsWith("/RawDatasets_SyncData")) {
            JsonObject ds = datasets.getAsJsonObject(params.get("RawDataSetGUID"));
            JsonObject status = new JsonObject();
            if (ds == null || !s(u, "identityAlias").equals(q.p("IdentityAlias"))) {
                status.addProperty("Status", "Unknown dataset");
            } else {
                JsonObject change = new JsonObject();
                change.addProperty("login", login);
                change.addProperty("syncType", params.get("RawDataSetDataSyncTypeID"));
                change.addProperty("columns", params.get("RawDataSetDataColumnIDsString"));
                change.addProperty("data", params.get("RawDataSetDataString"));
                if (!ds.has("changes")) ds.add("changes", new JsonArray());
                ds.getAsJsonArray("changes").add(change);
                status.addProperty("Status", "OK");
                status.addProperty("Changes", ds.getAsJsonArray("changes").size());
            }
            JsonArray first = new JsonArray();
            first.add(status);
            rows.add(first);
        } else if (name.endsWith("/MailboxApiGetSurveysAttachments")) {
            for (String id : java.net.URLDecoder.decode(params.get("SurveyInstanceIDs"), "UTF-8").split(",")) {
                for (JsonObject a : attachments.values()) {
                    if (login.equals(s(a, "login")) && id.trim().equals(s(a, "instanceID"))) rows.add(attachmentRow(a));
                }
            }
        } else if (name.endsWith("/MystShopperGetOpenOppsV2")) {
            rows = opportunitiesNear(params, login);
        } else {
            return Reply.text("application/json", "{\"error\":\"Unknown dataset " + name + "\"}");
        }
        JsonObject out = new JsonObject(), dataset = new JsonObject();
        dataset.add("data", rows);
        out.add("dataset", dataset);
        return Reply.text("application/json", out.toString());
    }

    JsonObject attachmentRow(JsonObject a) {
        JsonObject row = new JsonObject();
        String name = s(a, "name");
        row.addProperty("SurveyInstanceID", s(a, "instanceID"));
        row.addProperty("AttachmentID", s(a, "id"));
        row.addProperty("FileName", name);
        row.addProperty("FileExtension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        row.addProperty("ProtoQuestionID", s(a, "questionID"));
        row.addProperty("Password", s(a, "password"));
        row.addProperty("FileSizeInBytes", a.get("size").getAsLong());
        row.addProperty("ContentType", java.net.URLConnection.guessContentTypeFromName(name));
        row.addProperty("AttachmentPosition", s(a, "position"));
        row.addProperty("DateAttached", s(a, "date"));
        row.addProperty("InternalIDFull", s(a, "instanceID") + "-" + s(a, "id"));
        row.addProperty("FilePath", "mobiaudit/Proxy.asp?proxyCommand=getattachment&ID=" + s(a, "id"));
        return row;
    }

    /** Open opportunities within Distance miles of the given point, nearest first, without those the user applied for. */
    JsonArray opportunitiesNear(Map<String, String> params, String login) {
        double lat = Double.parseDouble(params.get("ShopperLocationLatitude"));
        double lng = Double.parseDouble(params.get("ShopperLocationLongitude"));
        double max = Double.parseDouble(params.get("Distance"));
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement e : opportunities) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("appliedBy") && o.getAsJsonArray("appliedBy").contains(new com.google.gson.JsonPrimitive(login))) continue;
            String[] p = s(o, "Geography").replaceAll("[^0-9.\\- ]", "").trim().split(" ");
            double miles = miles(lat, lng, Double.parseDouble(p[1]), Double.parseDouble(p[0]));
            if (miles > max) continue;
            JsonObject row = o.deepCopy();
            row.remove("appliedBy");
            row.addProperty("DistanceInMiles", String.format(java.util.Locale.US, "%.1f", miles));
            near.add(row);
        }
        near.sort((x, y) -> Double.compare(Double.parseDouble(s(x, "DistanceInMiles")), Double.parseDouble(s(y, "DistanceInMiles"))));
        JsonArray out = new JsonArray();
        near.forEach(out::add);
        return out;
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    Reply apply(Request q, JsonObject u) {
        for (JsonElement e : opportunities) {
            JsonObject o = e.getAsJsonObject();
            if (s(o, "SurveyInstanceID").equals(q.p("InstanceID"))) {
                if (!s(u, "identityAlias").equals(q.p("IdentityAlias"))) break;
                if (!o.has("appliedBy")) o.add("appliedBy", new JsonArray());
                o.getAsJsonArray("appliedBy").add(s(u, "login"));
                return Reply.text("text/html; charset=utf-8", "<html><body><p>Applied for " + esc(s(o, "Title"))
                        + "</p><script>if(window.MobiAuditApply)MobiAuditApply.success();</script></body></html>");
            }
        }
        return Reply.text("text/html; charset=utf-8", "<html><body><p>Opportunity not available</p><script>if(window.MobiAuditApply)"
                + "MobiAuditApply.fail('{\"message\":\"Opportunity not available\"}');</script></body></html>");
    }

    // ---- quotas

    /** The stored quota tables with counts raised by the surveys completed in this run (by family and location). */
    Reply quotas(Request q, String login) {
        JsonObject out = quotas.deepCopy();
        String version = s(out.getAsJsonObject("quota_structures"), "last_synced");
        if (version != null && version.equals(q.p("t"))) out.remove("quota_structures");
        for (JsonElement e : surveys) {
            JsonObject sv = e.getAsJsonObject();
            if (!"completed".equals(s(sv, "state")) || !sv.has("family")) continue;
            long fam = sv.get("family").getAsLong(), loc = sv.get("loc").getAsLong();
            for (JsonElement t : out.getAsJsonArray("quota_targets")) {
                JsonObject target = t.getAsJsonObject();
                if (target.get("fam_id").getAsLong() == fam && target.get("loc_id").getAsLong() == loc) {
                    target.addProperty("cnt", target.get("cnt").getAsLong() + 1);
                }
            }
            for (JsonElement t : out.getAsJsonArray("comp_targets")) {
                JsonObject target = t.getAsJsonObject();
                if (target.get("loc_id").getAsLong() != loc) continue;
                target.addProperty("comp_o", target.get("comp_o").getAsLong() + 1);
                if (s(sv, "owner").equalsIgnoreCase(login)) target.addProperty("comp_me", target.get("comp_me").getAsLong() + 1);
            }
        }
        return Reply.text("application/json", out.toString());
    }

    // ---- MSP list, portal pages and API, translations

    Reply mspList(Request q, JsonObject u) {
        if (!"maj.aggregator.mobiaudit.msplist.get".equals(q.p("action"))) return xmlError("Unknown action");
        JsonObject out = new JsonObject();
        out.addProperty("identityAlias", s(u, "identityAlias"));
        JsonArray list = new JsonArray();
        for (JsonElement e : msp) if (u.has("msp") && u.getAsJsonArray("msp").contains(e.getAsJsonObject().get("mspId"))) list.add(e);
        out.add("msps", list);
        return Reply.text("application/json", out.toString());
    }

    Reply page(Request q, JsonObject u) {
        StringBuilder sb = new StringBuilder("<html><head><title>Portal</title></head><body><h1>")
                .append(esc(s(u, "fName") + " " + s(u, "lName"))).append("</h1>");
        if (q.p("alias") != null || q.p("id") != null) {
            sb.append("<h2>").append(esc(q.p("alias") != null ? q.p("alias") : "document " + q.p("id"))).append("</h2><dl>");
            for (Map.Entry<String, String> p : q.params.entrySet()) sb.append("<dt>").append(esc(p.getKey())).append("</dt><dd>").append(esc(p.getValue())).append("</dd>");
            sb.append("</dl>");
        } else {
            sb.append("<ul>");
            for (JsonObject e : entries(s(u, "login"))) {
                sb.append("<li>").append(esc(s(e.getAsJsonObject("survey"), SURVEY_ID))).append(' ').append(esc(String.valueOf(s(e, "state")))).append("</li>");
            }
            sb.append("</ul>");
        }
        return Reply.text("text/html; charset=utf-8", sb.append("</body></html>").toString());
    }

    Reply loginPage() {
        return Reply.text("text/html; charset=utf-8", "<html><body><form method=\"post\" action=\"/loginProcess.asp\">"
                + "<input name=\"login\"><input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>");
    }

    /** Implicit grant for the session's user: a token in the fragment of the redirect, or an error there. */
    Reply authorize(Request q) throws Exception {
        JsonObject u = sessions.get(q.cookies.get(COOKIE));
        Reply r = new Reply();
        r.status = 302;
        String redirect = q.p("redirect_uri");
        if (u == null || !"token".equals(q.p("response_type"))) {
            r.headers.put("Location", redirect + "#error=login_required&state=" + q.p("state"));
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, u);
            r.headers.put("Location", redirect + "#access_token=" + token + "&token_type=Bearer&expires_in=3600&state="
                    + URLEncoder.encode(q.p("state"), "UTF-8"));
        }
        return r;
    }

    /** /api/v2/query: records of one entity from the portal's store, filtered by uuid or by the assignee. */
    Reply api(Request q) {
        String auth = q.header("Authorization");
        JsonObject u = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (u == null) return Reply.status(401, "Authentication Failure");
        if (!q.path.equalsIgnoreCase("/api/v2/query")) return Reply.status(404, "Not found: " + q.path);
        JsonReader reader = new JsonReader(new StringReader(q.body));
        reader.setLenient(true);
        JsonObject req = JsonParser.parseReader(reader).getAsJsonObject();
        String entity = s(req, "entity");
        JsonArray out = new JsonArray();
        JsonArray all = portal.has(entity) ? portal.getAsJsonArray(entity) : new JsonArray();
        for (JsonElement rec : all) if (matches(rec.getAsJsonObject(), req.get("filter"), s(u, "login"))) out.add(rec);
        JsonObject res = new JsonObject(), d = new JsonObject();
        d.add(entity, out);
        res.add("data", d);
        return Reply.text("application/json", res.toString());
    }

    /** A list of conditions (all must hold); "OR" holds when one of its conditions does. */
    boolean matches(JsonObject rec, JsonElement filter, String login) {
        if (filter == null || filter instanceof JsonNull) return true;
        for (JsonElement c : filter.getAsJsonArray()) {
            JsonObject cond = c.getAsJsonObject();
            boolean ok = true;
            for (Map.Entry<String, JsonElement> op : cond.entrySet()) {
                if (op.getKey().equals("OR")) {
                    boolean any = false;
                    for (JsonElement alt : op.getValue().getAsJsonArray()) {
                        JsonArray one = new JsonArray();
                        one.add(alt);
                        any |= matches(rec, one, login);
                    }
                    ok &= any;
                } else {
                    for (Map.Entry<String, JsonElement> f : op.getValue().getAsJsonObject().entrySet()) {
                        String v = rec.has(f.getKey()) ? s(rec, f.getKey()) : s(rec.getAsJsonObject("fields"), f.getKey());
                        String want = f.getValue().getAsString();
                        ok &= v != null && (op.getKey().equals("Contains") ? v.contains(want) : v.equals(want));
                    }
                }
            }
            if (!ok) return false;
        }
        return true;
    }

    /** Translation sets changed after the given version ("yyyy-MM-dd HH:mm:ss", UTC). */
    Reply globalization(Request q) {
        String since = q.p("version") == null ? "" : q.p("version");
        JsonObject sets = new JsonObject();
        for (Map.Entry<String, JsonElement> e : translations.entrySet()) {
            JsonObject set = e.getValue().getAsJsonObject();
            if (s(set, "updated").compareTo(since) > 0) sets.add(e.getKey(), set.getAsJsonObject("strings"));
        }
        JsonObject out = new JsonObject();
        out.add("globalization", sets);
        return Reply.text("application/json", out.toString());
    }

    /** The survey scripts' manifest: the files under data/scripts. */
    Reply manifest() {
        JsonArray files = new JsonArray();
        String[] names = new File(data, "scripts").list();
        if (names != null) for (String n : names) files.add(n);
        JsonObject o = new JsonObject();
        o.add("manifest", files);
        return Reply.text("application/javascript", gson.toJson(o));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
