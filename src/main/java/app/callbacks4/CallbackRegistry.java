package app.callbacks4;

import d6.c_2;

import java.util.Set;

@SuppressWarnings("rawtypes")
public interface CallbackRegistry {

    void clear();

    void setFirstListener(c_2.f_2 firstlistener);

    void setSecondListener(c_2.c_3 secondlistener);

    void setThirdListener(c_2.d_2 thirdlistener);

    void setFourthListener(c_2.g_2 fourthlistener);

    void setFifthListener(c_2.e_2 fifthlistener);

    void setSixthListener(c_2.b_2 sixthlistener);

    void setTags(Set set);

    void reset();
}
