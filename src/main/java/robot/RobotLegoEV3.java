/*
 * Gives a program a simple interface to the EV3 robot by forwarding each call to a RobotEV3, but
 * only after two gates pass. The constructor checks that the clock's current year equals ano; if
 * it does, it shows an info window and builds the shared command buffer, the private interface and
 * the RobotEV3 that drives them. OpenEV3 must then succeed to set canalAtivo. Every sensor, sound
 * and motion call goes through canalOK, which needs both flags, so the order is construct,
 * OpenEV3, commands, then CloseEV3 or Terminar.
 */
package robot;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class RobotLegoEV3 {

  /**
   * Motor ids are the bit values 1, 2, 4 and 8 that RobotEV3 accepts; B (2) and C (4) are its left
   * and right drive motors.
   */
  public static final int OUT_A = 1;   // Identificação do motor na porta A
  public static final int OUT_B = 2;   // Identificação do motor na porta B
  public static final int OUT_C = 4;   // Identificação do motor na porta C
  public static final int OUT_D = 8;   // Identificação do motor na porta D
  /**
   * Sensor ports 0 to 3 are the only values RobotEV3 accepts; any other port prints an error and
   * port 0 is used.
   */
  public static final int S_1 = 0;     // Identificação do sensor na porta 1
  public static final int S_2 = 1;     // Identificação do sensor na porta 2
  public static final int S_3 = 2;     // Identificação do sensor na porta 3
  public static final int S_4 = 3;     // Identificação do sensor na porta 4
  private BufferComandosEV3 bc;
  private IntPrivadoEV3_2018 ip;
  private RobotEV3 ev3;
  private final int ano = 2024;
  private boolean dataValida;
  private boolean canalAtivo;

  /**
   * If the year check fails, bc, ip and ev3 stay null and dataValida stays false, so canalOK and
   * OpenEV3 never reach ev3.
   */
  public RobotLegoEV3() {
    // Construtor  
    if (noPrazo()) {
      showAutor();
      canalAtivo = false;  
      bc = new BufferComandosEV3();
      ip = new IntPrivadoEV3_2018();
      ev3 = new RobotEV3(bc, ip);
    }
  }
    
  /**
   * Only the year field is compared, so any date within that year passes.
   */
  private boolean dataCorreta() {
    Calendar c = Calendar.getInstance(); 
    if (ano == c.get(Calendar.YEAR)) {
     return true;
    } else {
      return false;
    }       
  }
  
  private boolean noPrazo() {
        
    // dataValida is set here as a side effect; canalOK and OpenEV3 read it later.
    dataValida = dataCorreta();
    if (!dataValida) {
      String assinatura[] = {"Versão Fora do Prazo de Validade","Contactar Professor Miguel Sousa","autor@robotlego.example","Instituto Superior de Engenharia de Lisboa","Departamento de Engenharia Electrónica, Computadores e Telecomunicações","Rua Exemplo 1, Cidade"};           
      JFrame fAutor = new JFrame();
      fAutor.setTitle("Classe RobotLego Versão "+ano+" © Miguel Sousa");
      JPanel pAutor = new JPanel();
      pAutor.setBackground(Color.RED);
      fAutor.add("Center",pAutor);
      JTextArea textAutor = new JTextArea("");
      textAutor.setColumns(40);
      textAutor.setLineWrap(true);
      textAutor.setRows(assinatura.length);
      textAutor.setWrapStyleWord(true);
      textAutor.setAlignmentX(0.5f);
      textAutor.setEditable(false);
      for (int i = 0; i < assinatura.length; i++) {
        textAutor.append(assinatura[i]+"\n");
      }
      pAutor.add(textAutor);
      fAutor.pack();
      fAutor.setVisible(true);
      fAutor.toFront(); // raise the frame back to the front
      return false;
    } else 
      return true;
  } 
  
  private void showAutor() {
        
    String assinatura[] = {"RobotLego via Bluetooth para o Robot Lego Mindstorms ","Professor Miguel Sousa","autor@robotlego.example","Instituto Superior de Engenharia de Lisboa","Departamento de Engenharia Electrónica, Computadores e Telecomunicações","Rua Exemplo 1, Cidade"};           
    JFrame fAutor = new JFrame();
    fAutor.setTitle("Classe RobotLego Versão "+ano+" © Miguel Sousa");
    // Closing the info window ends the whole JVM with status -1.
    fAutor.addWindowListener(
      new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent we) {
          System.exit(-1);
        }
      });
    JPanel pAutor = new JPanel();
    fAutor.add("Center",pAutor);
    JTextArea textAutor = new JTextArea("");
    textAutor.setColumns(40);
    textAutor.setLineWrap(true);
    textAutor.setRows(assinatura.length);    
    textAutor.setWrapStyleWord(true);
    textAutor.setAlignmentX(0.5f);
    textAutor.setEditable(false);
    for (int i = 0; i < assinatura.length; i++) {
      textAutor.append(assinatura[i]+"\n");
    }
    pAutor.add(textAutor);
    fAutor.pack();
    fAutor.setVisible(true);      
    fAutor.toFront(); // raise the frame back to the front
  }  

   private boolean canalOK() {
    if (canalAtivo && dataValida) return true;
    else {
      System.out.println("Canal de comunicação não estabelecido. Ligue ao robot!");
      return false;
    }
  }

  /**
   * -1 means the channel is not open, since no call to ev3 is made then.
   */
  public float SensorUS (int porto) { 
    if (canalOK()) return ev3.sensorUS(porto);
    else return -1;
  }

  public int SensorToque(int porto){ 
    if (canalOK()) return ev3.sensorToque(porto);
    else return -1;
  }

  /**
   * RobotEV3 rounds the light reading to an int, which is then widened to float.
   */
  public float SensorLuz(int porto) { 
    if (canalOK()) return ev3.sensorLuz(porto);
    else return -1;            
  }

  public float SensorAngulo(int porto){
    if (canalOK()) return ev3.sensorBussola(porto);
    else return -1;   
  }

  public void Tocar(int s, int f, int d) {
    if (canalOK()) ev3.tocar(s, f, d);
  }

  public void Reta(int distancia) {
    // Runs asynchronously; the distance becomes wheel degrees through the 2.73 wheel radius, e.g.
    // 10 gives 10/2.73 = 3.66 rad, about 210 degrees, and a negative value drives backwards.
    if (canalOK()) ev3.reta(distancia, false);
  }

  public void Parar(boolean b) { 
    if (canalOK()) ev3.parar(b);
  }

  public void CurvarEsquerda(double raio, int angulo) {
    // A radius below 4.5 spins in place, below 6.75 pivots on a stopped left wheel, and larger
    // radii run both wheels at different speeds.
    if (canalOK()) ev3.curvarEsquerdaFrente(raio, angulo, false); 
  }

  public void CurvarDireita(double raio, int angulo) {
    if (canalOK()) ev3.curvarDireitaFrente(raio, angulo, false);
  }

  public void EsperarMilisegundos(long millis) {
    try{
      Thread.sleep(millis);
    }
    catch (InterruptedException e){ Thread.currentThread().interrupt(); }
  }

  public void SetVelocidade(int v) { 
   // Speeds outside -100 to 100 print an error and become 0.
   if (canalOK()) ev3.setSpeed(v); 
  }

  public boolean OpenEV3(String s) {
    if (dataValida) {
      // A second call while connected returns true without reopening; names longer than 16
      // characters are rejected.
      if (!canalAtivo) canalAtivo = ev3.open(s);
			return canalAtivo;
    }
    return false; 
  }

  public void CloseEV3() { 
    if (canalOK()) {
      ev3.close();
			// Clearing the flag lets OpenEV3 connect again.
			canalAtivo = false;
		}
  }

  public void Terminar() {
    if (canalOK()) {
		  // terminar stops the command thread, waits 250 ms, closes the link and exits the process
		  // with status 1.
		  ev3.terminar();
      canalAtivo = false;
    }
  }
  
}
