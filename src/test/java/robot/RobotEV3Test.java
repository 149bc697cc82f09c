/*
 * Starts the simulated EV3 in its own JVM and copies every line it prints into a queue. It then
 * connects one shared RobotEV3 to it for all tests and checks two things: the tachometer counts
 * the robot reads back, and the log lines the simulator prints for each operation. abrir runs once
 * before all tests and fechar once after them. Before each test limparLinhas empties the queue, so
 * a test only waits for lines caused by its own calls.
 */
package robot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * O RobotEV3 construído como o RobotLegoEV3 o constrói, ligado ao EV3 simulado (stubs/) pelo
 * emulador da BlueCove. Motores B (índice 0) e C (índice 1) nos tacómetros.
 */
public class RobotEV3Test {

  /**
   * assertGraus accepts a count from graus up to graus plus this margin, measured in magnitude.
   */
  private static final int folga = 80;  // graus que um motor pode rodar a mais antes de parar
  private static Process ev3;
  /**
   * Filled by the reader thread started in iniciarEV3 and emptied by esperarLinha, which consumes
   * every line it inspects.
   */
  private static BlockingQueue<String> linhas = new LinkedBlockingQueue<String>();
  private static IntPrivadoEV3_2018 ip;
  private static RobotEV3 robot;

  // inicia o EV3 simulado numa JVM à parte; as linhas que escreve vão para a fila
  static Process iniciarEV3(final BlockingQueue<String> linhas, String... sensores) throws IOException {
    // The first four slots hold the java binary, "-cp", the current classpath and the simulator
    // class name; the sensor specs follow as arguments.
    String[] comando = new String[4 + sensores.length];
    comando[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    comando[1] = "-cp";
    comando[2] = System.getProperty("java.class.path");
    comando[3] = "EV3Simulado";
    System.arraycopy(sensores, 0, comando, 4, sensores.length);
    // Merging stderr into stdout means error output also reaches the queue.
    final Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
    new Thread() {
      public void run() {
        try {
          BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
          // The loop ends when the child's output closes, so the thread outlives no simulator.
          for (String l = in.readLine(); l != null; l = in.readLine()) linhas.add(l);
        } catch (IOException e) {}
      }
    }.start();
    // Returns only after the simulator reports that its Bluetooth server is listening.
    esperarLinha(linhas, "EV3 simulado pronto");
    return p;
  }

  static void esperarLinha(BlockingQueue<String> linhas, String texto) {
    // One 15 s deadline covers the whole search: the first poll waits up to 15 s and later polls
    // only for the time left. For example, a non-matching line at 14 s leaves a 1 s poll.
    long fim = System.currentTimeMillis() + 15000;
    try {
      for (String l = linhas.poll(15, TimeUnit.SECONDS); l != null && System.currentTimeMillis() < fim;
           l = linhas.poll(fim - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
        // Substring match: "B a 50%, C a 50%" is found inside the simulator's longer "Mover B+C
        // sincronizados ..." line.
        if (l.contains(texto)) return;
      }
    } catch (InterruptedException e) {}
    fail("O EV3 simulado não escreveu: " + texto);
  }

  /**
   * Waiting after destroy makes sure the simulator has exited before the next test starts another
   * one.
   */
  static void pararEV3(Process p) throws InterruptedException {
    p.destroy();
    p.waitFor();
  }

  @BeforeClass
  public static void abrir() throws IOException {
    // Each spec is porto:tipo:valor; the sensores and tipoEModo tests check these values.
    ev3 = iniciarEV3(linhas, "0:30:42.5", "1:16:1", "2:29:35.6", "3:32:90.7");
    ip = new IntPrivadoEV3_2018();
    robot = new RobotEV3(new BufferComandosEV3(), ip);
    // Both the over-long name and the unknown name must make open return false before the real
    // name succeeds.
    assertFalse(robot.open("NomeComMaisDe16Letras"));
    assertFalse(robot.open("NaoHaEsteRobot"));
    assertTrue(robot.open("EV3"));
    esperarLinha(linhas, "Ligação aceite.");
  }

  @AfterClass
  public static void fechar() throws InterruptedException {
    // Waiting for "Ligação terminada." confirms that the simulator saw the disconnect before it is
    // killed.
    robot.close();
    esperarLinha(linhas, "Ligação terminada.");
    pararEV3(ev3);
  }

  @Before
  public void limparLinhas() {
    linhas.clear();
  }

  // graus que B e C rodaram durante o movimento
  private static int[] rodou(Runnable movimento) {
    // The differences are only meaningful because the movement passed in waits until it ends
    // (second argument true); index 0 is B and 1 is C.
    int[] antes = robot.tacometros();
    movimento.run();
    int[] depois = robot.tacometros();
    return new int[] {depois[0] - antes[0], depois[1] - antes[1]};
  }

  private static void assertGraus(int graus, int rodou) {
    // Signs must match and the magnitude must lie in [graus, graus + folga]; for -420 any count
    // from -420 to -500 passes.
    assertTrue("rodou " + rodou + " em vez de " + graus, Integer.signum(rodou) == Integer.signum(graus)
        && Math.abs(rodou) >= Math.abs(graus) && Math.abs(rodou) <= Math.abs(graus) + folga);
  }

  // o motor exterior (0 = B, 1 = C) roda os graus pedidos e o interior na relação dada
  private static void curva(Runnable movimento, int exterior, int graus, double relacao, String velocidades) {
    int[] d = rodou(movimento);
    esperarLinha(linhas, velocidades);
    assertGraus(graus, d[exterior]);
    // relacao is interior over exterior. At radius 20, 823 degrees outside expects about 527
    // inside, within 82.3.
    assertEquals(d[exterior] * relacao, d[1 - exterior], 0.1 * Math.abs(graus));
  }

  @Test
  public void retaParaAFrenteEParaTras() {
    // The expected 50% lines rely on the speed being 50, which velocidadeEVelocidadeIlegal
    // restores in its finally.
    int[] d = rodou(() -> robot.reta(20, true));   // 20 / 2.73 rad = 420 graus
    esperarLinha(linhas, "B a 50%, C a 50%");
    assertGraus(420, d[0]);
    assertGraus(420, d[1]);
    d = rodou(() -> robot.reta(-20, true));
    esperarLinha(linhas, "B a -50%, C a -50%");
    assertGraus(-420, d[0]);
    assertGraus(-420, d[1]);
  }

  @Test
  public void curvasNosTresRegimes() {
    // raio 2: rodar sobre o centro (148 graus); 5: sobre a roda parada (297); 20: arco (823)
    curva(() -> robot.curvarDireitaFrente(2, 90, true), 0, 148, -1, "B a 25%, C a -25%");
    curva(() -> robot.curvarDireitaFrente(5, 90, true), 0, 297, 0, "B a 50%, C a 0%");
    curva(() -> robot.curvarDireitaFrente(20, 90, true), 0, 823, 0.64, "B a 61%, C a 39%");
    // Turning left swaps the roles, so C (index 1) becomes the exterior wheel.
    curva(() -> robot.curvarEsquerdaFrente(2, 90, true), 1, 148, -1, "B a -25%, C a 25%");
    curva(() -> robot.curvarEsquerdaFrente(5, 90, true), 1, 297, 0, "B a 0%, C a 50%");
    curva(() -> robot.curvarEsquerdaFrente(20, 90, true), 1, 823, 0.64, "B a 39%, C a 61%");
    // Backward turns negate both the degrees and every speed.
    curva(() -> robot.curvarDireitaTras(2, 90, true), 0, -148, -1, "B a -25%, C a 25%");
    curva(() -> robot.curvarDireitaTras(5, 90, true), 0, -297, 0, "B a -50%, C a 0%");
    curva(() -> robot.curvarDireitaTras(20, 90, true), 0, -823, 0.64, "B a -61%, C a -39%");
    curva(() -> robot.curvarEsquerdaTras(2, 90, true), 1, -148, -1, "B a 25%, C a -25%");
    curva(() -> robot.curvarEsquerdaTras(5, 90, true), 1, -297, 0, "B a 0%, C a -50%");
    curva(() -> robot.curvarEsquerdaTras(20, 90, true), 1, -823, 0.64, "B a -39%, C a -61%");
  }

  @Test
  public void pararInterrompeUmMovimentoAssincrono() throws InterruptedException {
    int[] antes = robot.tacometros();
    long inicio = System.currentTimeMillis();
    // With false the call returns at once, which the next assertion checks.
    robot.reta(100, false);   // 2099 graus, mais de 4 s
    assertTrue(System.currentTimeMillis() - inicio < 1000);
    Thread.sleep(300);
    robot.parar(true);
    esperarLinha(linhas, "Parar B+C com travão");
    int[] parado = robot.tacometros();
    Thread.sleep(300);
    // Equal counts 300 ms apart prove that the motors really stopped.
    assertArrayEquals(parado, robot.tacometros());
    // At 50% the simulator turns 500 degrees per second, so about 150 degrees after 300 ms, far
    // below the 2099 requested.
    assertTrue(parado[0] - antes[0] > 0 && parado[0] - antes[0] < 1000);
  }

  @Test(timeout = 30000)   // uma curva que não anda nunca acaba
  public void velocidadeEVelocidadeIlegal() {
    try {
      robot.setSpeed(30);
      int[] d = rodou(() -> robot.reta(10, true));
      esperarLinha(linhas, "B a 30%, C a 30%");
      assertGraus(210, d[0]);
      // a 100% a roda exterior da curva iria a 123%: as duas abrandam na mesma relação
      robot.setSpeed(100);
      curva(() -> robot.curvarDireitaFrente(20, 90, true), 0, 802, 0.63, "B a 100%, C a 63%");
      robot.setSpeed(101);   // ilegal: a velocidade passa a 0 e o robot não anda
      assertArrayEquals(new int[] {0, 0}, rodou(() -> robot.reta(10, true)));
    } finally {
      // Restoring 50 keeps the 50% expectations of the other tests valid whatever order JUnit runs
      // them in.
      robot.setSpeed(50);
    }
  }

  @Test
  public void sensores() {
    assertEquals(42.5f, robot.sensorUS(0), 0);
    assertEquals(1, robot.sensorToque(1));
    assertEquals(36, robot.sensorLuz(2));        // 35.6 arredondado
    assertEquals(90, robot.sensorBussola(3));    // 90.7 truncado
    assertEquals(42.5f, robot.sensorUS(7), 0);   // porto ilegal: porto 0
  }

  @Test
  public void tipoEModo() {
    // Port 2 was started with type 29 and mode 0; motor ports 0x10 to 0x13 report type 7.
    assertArrayEquals(new byte[] {29, 0}, robot.getTipoModo(2));
    assertArrayEquals(new byte[] {7, 0}, ip.getTipoModo(0x12));   // motor C
    assertArrayEquals(new byte[] {30, 0}, robot.getTipoModo(9));  // ilegal: porto 0
  }

  @Test
  public void tocar() {
    robot.tocar(2, 440, 250);
    esperarLinha(linhas, "Tocar: volume 2, 440 Hz, 250 ms");
  }

  @Test
  public void comandosDosMotoresETacometros() throws InterruptedException {
    ip.resetAll();
    esperarLinha(linhas, "Tacómetros a zero");
    // Motors are given as bits: 1 is A and 8 is D.
    assertArrayEquals(new int[] {0, 0}, robot.tacometros(1, 8));
    ip.on(1, 40, 8, 20);
    esperarLinha(linhas, "A a 40%, D a 20%");
    Thread.sleep(300);
    ip.on(1, 60);
    esperarLinha(linhas, "Velocidade de A: 60%");
    // on with one motor only changes A's speed, so no further operation line may appear.
    assertNull(linhas.poll(300, TimeUnit.MILLISECONDS));   // nada mais no comando
    ip.off(9);
    esperarLinha(linhas, "Parar A+D com travão");
    int a = robot.tacometro(1);
    int d = robot.tacometro(8);
    // A always ran at least twice as fast as D (40% or 60% against 20%), so it turned more than
    // twice as far.
    assertTrue(a > 2 * d && d > 0);
    assertArrayEquals(new int[] {a, d}, robot.tacometros(1, 8));
    assertEquals(a, robot.tacometro(3));   // motor ilegal: motor A
    ip.floatt(9);
    esperarLinha(linhas, "Parar A+D em roda livre");
    ip.resetAll();
    // After the reset the stopped motors must read zero again.
    assertArrayEquals(new int[] {0, 0}, robot.tacometros(1, 8));
  }
}
