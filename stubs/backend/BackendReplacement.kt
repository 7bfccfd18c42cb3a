// A stand-in for the app's backend, which can't be had. It is a small HTTPS server that keeps users,
// teams and members in memory and answers the calls the app makes, using only the JDK and Gson. One
// server and one store answer all four host names. Runs and tests point those names at 127.0.0.1 with
// -Djdk.net.hosts.file=stubs/backend/hosts and trust this server's self-signed certificate, made by
// make-cert.sh, with -Djavax.net.ssl.trustStore.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One report sent to connect, complete or error; error is null for the first two. */
data class Report(val kind: String, val user: String, val error: String?)

/** The app's Waiter as it travels: Gson writes these four field names. */
class Waiter(val mail: String, val name: String?, val isInvited: Boolean, val isActive: Boolean)

/** A refusal: a 4xx status and the text the app shows. */
class Refused(val status: Int, message: String) : Exception(message)

/**
 * The in-memory data. A user is active once signed up through user/create; a mail linked into a team
 * before signing up is kept as an invited user. A user is in at most one team; team names are unique.
 */
class Store {
    class User(val mail: String, var first: String?, var last: String?, var active: Boolean)
    class Team(var name: String, val members: LinkedHashSet<String> = LinkedHashSet())

    val users = LinkedHashMap<String, User>()
    val teams = LinkedHashMap<String, Team>()

    @Synchronized fun clear() { users.clear(); teams.clear() }
    @Synchronized fun team(name: String): Team? = teams[name]
    @Synchronized fun teamOf(mail: String): Team? = teams.values.firstOrNull { mail in it.members }

    fun waiter(u: User) = Waiter(u.mail, if (u.active) listOfNotNull(u.first, u.last).joinToString(" ") else u.mail, !u.active, u.active)

    @Synchronized fun createUser(mail: String, first: String, last: String): Waiter {
        val u = users.getOrPut(mail) { User(mail, first, last, true) }
        u.first = first; u.last = last; u.active = true
        return waiter(u)
    }

    @Synchronized fun me(mail: String): Waiter = waiter(known(mail))

    @Synchronized fun paid(mail: String): Nothing {
        known(mail)
        throw Refused(403, "No licence is recorded for $mail. Purchases cannot be checked by this server.")
    }

    @Synchronized fun myTeam(mail: String): Waiter {
        val u = known(mail)
        val t = teamOf(mail) ?: throw Refused(404, "$mail is not in a team yet.")
        return Waiter(mail, t.name, !u.active, u.active)
    }

    @Synchronized fun createTeam(mail: String, name: String): String {
        activeUser(mail)
        teamOf(mail)?.let { throw Refused(409, "You are already in the team ${it.name}.") }
        if (teams.containsKey(name)) throw Refused(409, "A team named $name already exists.")
        teams[name] = Team(name, linkedSetOf(mail))
        return "Team $name created."
    }

    @Synchronized fun members(mail: String, name: String): List<Waiter> =
        memberTeam(mail, name).members.map { waiter(users.getValue(it)) }

    @Synchronized fun link(mail: String, name: String, other: String): String {
        activeUser(mail)
        val t = memberTeam(mail, name)
        if (!MAIL.matches(other)) throw Refused(400, "$other is not a valid email address.")
        teamOf(other)?.let {
            throw Refused(409, if (it === t) "$other is already in this team." else "$other is already in another team.")
        }
        users.getOrPut(other) { User(other, null, null, false) }
        t.members.add(other)
        return "Added $other to $name."
    }

    @Synchronized fun unlink(mail: String, name: String): String {
        val t = teams[name] ?: throw Refused(404, "There is no team named $name.")
        if (!t.members.remove(mail)) throw Refused(404, "$mail is not in the team $name.")
        if (t.members.isEmpty()) teams.remove(name)
        if (users[mail]?.active == false) users.remove(mail)
        return "Removed $mail from $name."
    }

    @Synchronized fun rename(mail: String, name: String): String {
        known(mail)
        val t = teamOf(mail) ?: throw Refused(404, "$mail is not in a team yet.")
        if (name != t.name && teams.containsKey(name)) throw Refused(409, "A team named $name already exists.")
        teams.remove(t.name)
        t.name = name
        teams[name] = t
        return "Team renamed to $name."
    }

    private fun known(mail: String) = users[mail] ?: throw Refused(404, "There is no account for $mail. Sign in first.")

    private fun activeUser(mail: String) = known(mail).also {
        if (!it.active) throw Refused(403, "The account $mail is not active yet.")
    }

    private fun memberTeam(mail: String, name: String): Team {
        val t = teams[name] ?: throw Refused(404, "There is no team named $name.")
        if (mail !in t.members) throw Refused(403, "$mail is not in the team $name.")
        return t
    }

    companion object {
        private val MAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}

object BackendReplacement {
    val HOSTS = listOf("api.service.example", "www.server.example", "api.backend.example", "api.waiterapp-service.example")
    const val DEFAULT_PORT = 443
    const val PASSWORD = "changeit"
    const val KEYSTORE = "backend-keystore.p12"
    const val TRUSTSTORE = "backend-truststore.p12"

    val store = Store()
    private val recorded = ArrayList<Report>()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    /** A copy of the reports received so far, oldest first. */
    val reports: List<Report> get() = synchronized(recorded) { ArrayList(recorded) }

    /** Empties the store and the recorded reports. */
    fun reset() {
        store.clear()
        synchronized(recorded) { recorded.clear() }
    }

    /**
     * Starts listening on 127.0.0.1:[port] (0 picks a free port) and returns the port. The key pair
     * is read from [certDir], where make-cert.sh made it.
     */
    @Synchronized
    fun start(port: Int = DEFAULT_PORT, certDir: File = File(System.getProperty("backend.certdir", "target"))): Int {
        server?.let { return it.address.port }
        val ks = KeyStore.getInstance("PKCS12")
        File(certDir, KEYSTORE).inputStream().use { ks.load(it, PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, PASSWORD.toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { handle(it) }
        val p = Executors.newCachedThreadPool { r -> Thread(r, "backend-replacement").apply { isDaemon = true } }
        s.executor = p
        s.start()
        server = s
        pool = p
        return s.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var result = "ok"
        val data = try {
            if (!authorized(ex.requestHeaders.getFirst("Authorization"))) {
                ex.responseHeaders.add("WWW-Authenticate", "Basic realm=\"waiterapp\"")
                throw Refused(401, "Authentication required.")
            }
            if (ex.requestMethod != "GET") throw Refused(405, "Only GET is answered.")
            route(ex.requestURI.path.trimEnd('/'), query(ex.requestURI.rawQuery))
        } catch (e: Exception) {
            // Never a 5xx: anything unexpected is a bad request, with its text.
            status = (e as? Refused)?.status ?: 400
            result = "error"
            e.message ?: e.toString()
        }
        val body = JsonObject().apply { addProperty("result", result); addProperty("data", data) }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** User "connect" with any password: the app's callers each send a different one. */
    private fun authorized(header: String?): Boolean {
        if (header == null || !header.startsWith("Basic ")) return false
        val decoded = try { String(Base64.getDecoder().decode(header.substring(6).trim()), Charsets.UTF_8) } catch (e: IllegalArgumentException) { return false }
        return decoded.substringBefore(':') == "connect" && ':' in decoded
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun route(path: String, q: Map<String, String>): String {
        fun p(name: String) = q[name]?.takeIf { it.isNotBlank() } ?: throw Refused(400, "Missing parameter: $name.")
        return when (path) {
            "/api/v1/user/create" -> gson.toJson(store.createUser(p("mail"), p("first"), p("last")))
            "/api/v1/user/me/paid" -> store.paid(p("mail"))
            "/api/v1/user/me" -> gson.toJson(store.me(p("mail")))
            "/api/v1/user/me/team" -> gson.toJson(store.myTeam(p("mail")))
            "/api/v1/team/create" -> store.createTeam(p("mail"), p("name"))
            "/api/v1/team/request" -> gson.toJson(store.members(p("mail"), p("name")))
            "/api/v1/team/link" -> store.link(p("mail"), p("name"), p("othermail"))
            "/api/v1/team/unlink" -> store.unlink(p("mail"), p("name"))
            "/api/v1/team/rename" -> store.rename(p("mail"), p("name"))
            "/YOUR_ROUTE_TOKEN/connect" -> record(Report("connect", p("user"), null))
            "/YOUR_ROUTE_TOKEN/complete" -> record(Report("complete", p("user"), null))
            "/PATH_TOKEN_PLACEHOLDER/error" -> record(Report("error", p("user"), p("error")))
            else -> throw Refused(404, "No such call: $path")
        }
    }

    private fun record(r: Report): String = synchronized(recorded) {
        recorded.add(r)
        "Report ${recorded.size} recorded."
    }
}

/** Standalone: `java -cp <classes>:<kotlin-stdlib>:<gson> backend.BackendReplacementKt [port] [certdir]`. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: BackendReplacement.DEFAULT_PORT
    val dir = File(args.getOrNull(1) ?: System.getProperty("backend.certdir", "target"))
    val bound = BackendReplacement.start(port, dir)
    println("Backend stand-in on https://127.0.0.1:$bound for ${BackendReplacement.HOSTS.joinToString()}")
    println("Trust store: ${File(dir, BackendReplacement.TRUSTSTORE).absolutePath} (password ${BackendReplacement.PASSWORD})")
}
