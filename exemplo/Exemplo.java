/*
 * Opens a connection to the robot named "EV3", drives straight, turns right and then left with a
 * pause after each order, stops, prints four sensor readings, plays a tone and closes.
 */
import robot.RobotLegoEV3;

/**
 * Exemplo de um programa de aluno: anda, curva, pára, lê os sensores, toca e fecha.
 */
public class Exemplo {

  public static void main(String[] args) {
    RobotLegoEV3 robot = new RobotLegoEV3();

    robot.OpenEV3("EV3");
    robot.SetVelocidade(40);
    robot.Reta(30);
    robot.EsperarMilisegundos(2500);
    robot.CurvarDireita(20, 90);
    robot.EsperarMilisegundos(3000);
    robot.CurvarEsquerda(0, 180);
    robot.EsperarMilisegundos(1500);
    robot.Parar(true);

    // The sensor ports S_1 to S_4 follow the order of the getters: ultrasound, touch, light and
    // angle.
    System.out.println("Ultrassom: " + robot.SensorUS(RobotLegoEV3.S_1));
    System.out.println("Toque: " + robot.SensorToque(RobotLegoEV3.S_2));
    System.out.println("Luz: " + robot.SensorLuz(RobotLegoEV3.S_3));
    System.out.println("Ângulo: " + robot.SensorAngulo(RobotLegoEV3.S_4));

    robot.Tocar(3, 440, 500);
    robot.CloseEV3();
    // The program ends explicitly here instead of returning from main.
    System.exit(0);
  }
}
