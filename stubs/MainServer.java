/*
 * Stand-in for the game's main (lobby) server, which this project cannot have: a plain HTTP server
 * on the JDK's own, answering only what the room server calls (CaptchaThread, UpdateServerThread).
 * Run: java stubs/MainServer.java PORT [MINVER]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class MainServer {
    static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final SecureRandom random = new SecureRandom();
    static final Map<String, String> codes = new HashMap<>();//ckey -> captcha code
    static int minVer = 0;

    public static void main(String[] args) throws Exception {
        if (args.length > 1) minVer = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/cap.php", MainServer::cap);
        server.createContext("/cr.php", MainServer::cr);
        server.createContext("/ur.php", ex -> {
            System.out.println("room updated: " + ex.getRequestURI().getRawQuery());
            send(ex, "<ok></ok>");
        });
        server.start();
        System.out.println("main server stand-in on port " + args[0] + ", minimum version " + minVer);
    }

    static Map<String, String> query(HttpExchange ex) throws Exception {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static String word(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        return s.toString();
    }

    /** cap.php?ver=V[&rep=K] gives a new key; cap.php?ckey=K&s=N draws K's code **/
    static void cap(HttpExchange ex) {
        try {
            Map<String, String> q = query(ex);
            if (q.containsKey("ckey")) {
                String code = codes.get(q.get("ckey"));
                if (code == null) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                BufferedImage img = new BufferedImage(140, 29, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 140, 29);
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
                g.drawString(code, 8, 22);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.size());
                ex.getResponseBody().write(png.toByteArray());
                ex.close();
                return;
            }
            if (Integer.parseInt(q.getOrDefault("ver", "0")) < minVer) {
                send(ex, "<error>u</error>");
                return;
            }
            if (q.containsKey("rep")) codes.remove(q.get("rep"));
            String key = word(16), code = word(5);
            codes.put(key, code);
            System.out.println("key " + key + " code " + code);
            send(ex, "<ckey>" + key + "</ckey>");
        } catch (Exception e) {
            System.out.println("cap.php: " + e);
        }
    }

    /** cr.php lists the room once its skey matches the key's code and its port answers **/
    static void cr(HttpExchange ex) {
        try {
            Map<String, String> q = query(ex);
            String code = codes.get(q.get("ckey"));
            if (code == null || !code.equals(q.get("skey"))) {
                send(ex, "<error>skey</error>");
                return;
            }
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(ex.getRemoteAddress().getAddress(), Integer.parseInt(q.get("port"))), 3000);
            } catch (Exception e) {
                send(ex, "<error>port</error>");
                return;
            }
            System.out.println("room listed: " + q);
            send(ex, "<ok></ok>");
        } catch (Exception e) {
            System.out.println("cr.php: " + e);
        }
    }

    static void send(HttpExchange ex, String xml) throws java.io.IOException {
        byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
