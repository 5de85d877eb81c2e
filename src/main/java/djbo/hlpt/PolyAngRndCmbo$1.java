package djbo.hlpt;
