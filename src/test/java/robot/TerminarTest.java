/*
 * Checks that terminar stops a running movement, closes the connection and ends the JVM. It does
 * this by running TerminarTest's own main in a child JVM pointed at the BlueCove emulator the
 * simulator hosts. The child starts a long asynchronous straight line and calls terminar after 300
 * ms. Since main would otherwise exit with 3, the exit status 1 shows that terminar ended the JVM
 * itself. The parent then reads the simulator's move, brake and disconnect lines.
 */
package robot;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/**
 * terminar acaba a JVM, por isso corre numa JVM filha (o main abaixo).
 */
public class TerminarTest {

  @Test
  public void terminarParaOMovimentoFechaESaiComEstado1() throws Exception {
    BlockingQueue<String> linhas = new LinkedBlockingQueue<String>();
    Process ev3 = RobotEV3Test.iniciarEV3(linhas);
    try {
      // The emulator properties let the child's Bluetooth stack find the simulator's registry on
      // this machine; inheritIO shows the child's output with the test's.
      Process filha = new ProcessBuilder(
          System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
          "-cp", System.getProperty("java.class.path"),
          "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
          TerminarTest.class.getName()).inheritIO().start();
      assertEquals(1, filha.waitFor());
      RobotEV3Test.esperarLinha(linhas, "Mover B+C");
      RobotEV3Test.esperarLinha(linhas, "Parar B+C com travão");
      RobotEV3Test.esperarLinha(linhas, "Ligação terminada.");
    } finally {
      RobotEV3Test.pararEV3(ev3);
    }
  }

  // JVM filha: abre o EV3, começa uma reta longa e termina a meio
  public static void main(String[] args) throws InterruptedException {
    RobotEV3 robot = new RobotEV3(new BufferComandosEV3(), new IntPrivadoEV3_2018());
    if (robot.open("EV3")) {
      robot.reta(100, false);
      Thread.sleep(300);
      robot.terminar();
    }
    System.exit(3);
  }
}
