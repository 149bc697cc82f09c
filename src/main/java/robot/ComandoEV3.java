package robot;

/**
 * Uma ordem de movimento, como o RobotEV3 a preenche: os dois motores e as suas velocidades (%),
 * os graus que a roda exterior deve rodar e a percentagem da roda exterior (-200..200).
 */
public class ComandoEV3 {

  private boolean assincrono;       // true: quem dá a ordem não espera pelo fim do movimento
  private int motorInterior;
  private int velocidadeInterior;
  private int motorExterior;
  private int velocidadeExterior;
  private int anguloExterior;       // graus da roda exterior
  private int percentagemExterior;  // diferença de velocidade entre as rodas, como o EV3 a recebe

  public ComandoEV3() {
  }

  // cópia de uma ordem, pois o RobotEV3 reutiliza o mesmo ComandoEV3
  public ComandoEV3(ComandoEV3 c) {
    assincrono = c.assincrono;
    motorInterior = c.motorInterior;
    velocidadeInterior = c.velocidadeInterior;
    motorExterior = c.motorExterior;
    velocidadeExterior = c.velocidadeExterior;
    anguloExterior = c.anguloExterior;
    percentagemExterior = c.percentagemExterior;
  }

  public boolean isAssincrono() { return assincrono; }
  public void setAssincrono(boolean assincrono) { this.assincrono = assincrono; }

  public int getMotorInterior() { return motorInterior; }
  public void setMotorInterior(int motorInterior) { this.motorInterior = motorInterior; }

  public int getVelocidadeInterior() { return velocidadeInterior; }
  public void setVelocidadeInterior(int velocidadeInterior) { this.velocidadeInterior = velocidadeInterior; }

  public int getMotorExterior() { return motorExterior; }
  public void setMotorExterior(int motorExterior) { this.motorExterior = motorExterior; }

  public int getVelocidadeExterior() { return velocidadeExterior; }
  public void setVelocidadeExterior(int velocidadeExterior) { this.velocidadeExterior = velocidadeExterior; }

  public int getAnguloExterior() { return anguloExterior; }
  public void setAnguloExterior(int anguloExterior) { this.anguloExterior = anguloExterior; }

  public int getPercentagemExterior() { return percentagemExterior; }
  public void setPercentagemExterior(int percentagemExterior) { this.percentagemExterior = percentagemExterior; }
}
