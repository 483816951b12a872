/*
 * Runs one network step of room registration away from the caller's thread and reports the result
 * to a CaptchaGUI or to Main. The action string picks the step: "captcha" downloads the image,
 * "post" reads an XML reply that carries a captcha key or an error, and "cr" reads the XML reply
 * to a room registration. In every case para is the URL to fetch. The user-facing messages are
 * fixed in the constructor from Main.lang.
 */
package chatserver;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CaptchaThread extends Thread {
    
    /**
     * Each thread picks its messages once, here; any Main.lang other than "en" gets the Chinese
     * set.
     */
    public CaptchaThread(CaptchaGUI gui, String action, String para) {
        super();
        this.gui=gui;
        this.action=action;
        this.para=para;
        if(Main.lang.equals("en")) {
            ver_warning="This room server is outdated and might not work with" +
            " latest version of client.  Please visit gamehome.example to get " +
            "the most update version.";
            cap_enter="Please enter the verification code above:";
            connection_error="Failed to connect to our main server."
            +"  Your room server can still be started with 'open to public'"
            + " OFF and used by the computers inside the same intranet.";
            
            // The six port_error parts are joined in run with the router IP, both ports and the
            // local IP to build one message.
            port_error1="Failed to connect to your room server.  IP: ";
            
            port_error2=" with Port: ";
            
            port_error3=".  \n\nCheck your router/firewall to make sure:"
            +"\n1. Port ";
            
            port_error4=" and ";
            
            port_error5=" are already forwarded to your PC (local IP: ";
            
            port_error6=").  \n2. Make sure your Windows/OS's firewall doesn't"
            +" block Java.exe (or 'Java(TM) Platform SE binary').\n\n" +
            "If you cannot resolve this issue, your room server can still be"
            +" started without 'open to public'. \nBut in this case, your " +
            "room can only be connected by the computers inside the same intranet"
            +"\nthrough local IP.";
            
        } else {
            ver_warning="本程式版本太舊, 不能兼容最新版本的遊戲程式, "+
            "請到 gamehome.example 取得最新版本.";
            cap_enter="請輸入圖中顯示的認證碼:";
            connection_error="連接主伺服器失敗. 你仍可以在沒有「公開房間」的"
            +"情況下建立房間, 以供內聯網的電腦使用.";
            
            port_error1="無法連接你房間的 IP 地址: ";
            
            port_error2=" (Port通訊埠: ";
            
            port_error3=").  \n\n請檢查你的路由器(Router)或防火場(Firewall)"
            +", 確保:\n1. 通訊埠(Port) ";
            
            port_error4=" 和 ";
           
            
            port_error5=" 已轉發(Forwarding) 到你的電腦 (內網 Local IP: ";
            
            port_error6=").\n2. 確保你 Windows/OS 的防火牆沒有攔截 Java.exe"
            +" (或 'Java(TM) Platform SE binary'). \n\n如果你最終還未能解決問題, "
            +"你仍可以在沒有「公開房間」的情況下建立房間,\n但在這情況下,"
            +" 你的房間只能透過內網 Local IP 供同一內聯網中的電腦使用.";
        }
    }
    
    /**
     * The frame that receives every callback from run.
     */
    public CaptchaGUI gui;
    public Boolean isDead=false;
    public String action="", para="", ver_warning="",
    cap_enter="", connection_error="", port_error1="", port_error2="",
    port_error3="", port_error4="", port_error5="", port_error6="";
    
    public void SetDead() {
        isDead=true;
    }
    
    @Override
    public void run() {
        // The six sleeps add up to 3000 ms, with ".." added after each one, before the image is
        // fetched.
        if(action.equals("captcha")) {
            try {
                sleep(200);
                gui.CaptionAddDotDot();
                sleep(500);
                gui.CaptionAddDotDot();
                sleep(800);
                gui.CaptionAddDotDot();
                sleep(200);
                gui.CaptionAddDotDot();
                sleep(800);
                gui.CaptionAddDotDot();
                sleep(500);
                gui.CaptionAddDotDot();
                
                // An ImageIcon built from a URL waits for the image to finish loading, so
                // SetCaptcha gets a complete picture.
                ImageIcon icon = new ImageIcon(new URL(para));
                gui.SetCaptcha(icon,cap_enter);
            }catch(Exception e) {
                // A failure is only printed, and the window stays on the loading caption.
                System.out.println(e.toString());
            }
        } else if(action.equals("post")) {
            try {
                DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs in the server response
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // parse with a String argument treats it as a URI and fetches the document from
                // that address.
                Document doc = builder.parse(para);
                NodeList err=doc.getElementsByTagName("error");
                if(err.getLength()!=0) {
                    // Reads the text of the first child of the first error element; the code "u"
                    // means the client version is outdated.
                    String errorCode=err.item(0).getChildNodes().item(0)
                    .getNodeValue();
                    if(errorCode.equals("u")) {
                    //version is not updated
                        gui.SetCaption(ver_warning);
                    } else {
                        // Any other code shows the text of the first errordesc element. If that
                        // element is missing, the null from item(0) throws, and the catch reports
                        // connection_error.
                        NodeList errdesc=doc.getElementsByTagName("errordesc");
                        String errorContent=errdesc.item(0).getChildNodes()
                        .item(0).getNodeValue();
                        gui.SetCaption(errorContent);
                    }
                } else {
                //set captcha and ckey
                    NodeList ckey=doc.getElementsByTagName("ckey");
                    // A reply that has neither an error nor a ckey calls nothing, and the caption
                    // stays on the connecting text.
                    if(ckey.getLength()!=0) {
                        String ckeycontent=ckey.item(0).getChildNodes().item(0)
                        .getNodeValue();
                        gui.LoadCaptcha(ckeycontent);
                    }
                }
            }catch(Exception e) {
                // Any network or parse failure returns to the create screen with the
                // connection_error message.
                Main.BackToCreateWithWarning(connection_error);
            }
        } else if(action.equals("cr")) {
            try {
                DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs in the server response
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(para);
                //check if there is error
                NodeList err=doc.getElementsByTagName("error");
                if(err.getLength()!=0) {
                    String errorCode=err.item(0).getChildNodes().item(0)
                    .getNodeValue();
                    // "port" builds the message from both ports; with port 5000 it reads "...Port:
                    // 5000, 5001... 1. Port 5000 and 5001 are already forwarded...". Any other
                    // code is treated as a wrong captcha.
                    if(errorCode.equals("port")) {
                        gui.RoomSetupError(port_error1+Main.routerIP+
                        port_error2+Main.port+", "+(Main.port+1)+port_error3+
                        Main.port+port_error4+(Main.port+1)+port_error5+
                        Main.localIP+port_error6);
                    } else gui.SkeyNotMatched();
                } else {
                    // An ok element means the room was registered. A reply with neither error nor
                    // ok counts as a connection failure.
                    NodeList ok=doc.getElementsByTagName("ok");
                    if(ok.getLength()!=0) {
                    //registration success!
                        Main.SwitchToServer();
                    } else {
                        Main.BackToCreateWithWarning(connection_error);
                    }
                }
            }catch(Exception e) {
                Main.BackToCreateWithWarning(connection_error);
            }
        }
    }
    @Override
    protected void finalize()
    {
    }
}
