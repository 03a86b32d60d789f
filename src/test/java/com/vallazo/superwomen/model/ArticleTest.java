package com.vallazo.superwomen.model;

import static org.junit.Assert.assertEquals;

import com.vallazo.superwomen.AppTestCase;

import java.util.List;

import org.junit.Test;

public class ArticleTest extends AppTestCase {

  @Test
  public void aNodeGivesAllItsArticlesAndFindFirstAnswers() {
    List<Node> nodes = saveNodes();
    saveArticle(nodes.get(0), "Ancien", 0);
    saveArticle(nodes.get(0), "Nouveau", 10);
    saveArticle(nodes.get(1), "Autre", 5);

    List<Article> ofNode = Article.findAllByNodeId(app(), 11L);
    assertEquals(2, ofNode.size());
    assertEquals("Nouveau", ofNode.get(0).title);
    assertEquals("Nouveau", Article.findFirst(app()).title);
  }
}
